/*
 * Drives the language prediction endpoint over HTTP through the shared test service, posting a
 * data object and an optional algorithmParameters object, then checking status and JSON. A
 * queryList of strings yields one result per string, in the same order, each with language codes
 * mapped to probabilities. Blank text and any parameter at all are refused with 400.
 */
package com.norvatia.ml.algo.languageprediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.TestService;
import com.norvatia.ml.wrapper.TestService.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LanguagePredictionTest {

    @BeforeAll
    static void start() throws Exception {
        TestService.start();
    }

    /**
     * putOpt leaves algorithmParameters out entirely when params is null, so null means no
     * parameters rather than an empty object.
     */
    private static Response query(JSONObject data, JSONObject params) throws Exception {
        return TestService.post("/languageprediction/query", new JSONObject().put("data", data).putOpt("algorithmParameters", params));
    }

    @Test
    void answersEachStringWithItsLanguages() throws Exception {
        Response response = query(new JSONObject().put("queryList", new JSONArray()
                .put("The company builds accounting software for small shops.")
                .put("La société fabrique des logiciels pour les petites boutiques.")), null);

        assertEquals(200, response.status, response.body);
        JSONArray results = response.array();
        assertEquals(2, results.length());
        assertTrue(results.getJSONObject(0).getJSONObject("predictionProbabilities").getDouble("en") > 0.9);
        assertTrue(results.getJSONObject(1).getJSONObject("predictionProbabilities").getDouble("fr") > 0.9);
    }

    @Test
    void rejectsBlankTextAndAnyParameter() throws Exception {
        assertEquals(400, query(new JSONObject().put("queryValue", "  "), null).status);

        // Even a plausible parameter such as topN is refused, and the message says that none are
        // accepted.
        Response withParameter = query(new JSONObject().put("queryValue", "Hello world"), new JSONObject().put("topN", "3"));
        assertEquals(400, withParameter.status);
        assertEquals("No algorithm parameters are accepted", withParameter.object().getString("message"));
    }
}
