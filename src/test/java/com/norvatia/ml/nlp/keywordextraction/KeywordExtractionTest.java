/*
 * Checks the keyword extraction endpoint against one fixed English text, posting a modelType, the
 * text under data.queryValue and optional algorithmParameters. Each model type shapes the answer
 * differently: a flat list of keywords, ranked keywords with scores, a map from keyword to
 * frequency, or ranked keywords plus categories when modelType is left out. topN and
 * maxKeywordLength are sent as strings. Unknown model types, unparsable values and unknown
 * parameter names give 400. One test moves the wiki title file away to show that the request then
 * fails and that the scores are read again once the file is back.
 */
package com.norvatia.ml.nlp.keywordextraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.nlp.util.NLPFiles;
import com.norvatia.ml.wrapper.TestService;
import com.norvatia.ml.wrapper.TestService.Response;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeywordExtractionTest {

    /**
     * The text names "accounting software" twice, and "shops" and "shop" once each; the expected
     * counts of 2 below come from these repeats.
     */
    private static final String TEXT = "Our company builds accounting software and cloud applications for small shops. "
            + "The accounting software helps every shop manage invoices, payments and taxes. "
            + "Banks use our data platform to check payments.";

    @BeforeAll
    static void start() throws Exception {
        TestService.start();
    }

    /**
     * Both modelType and algorithmParameters go through putOpt, so passing null leaves that key
     * out of the request.
     */
    private static Response query(String modelType, JSONObject params) throws Exception {
        return TestService.post("/keywordextraction/query", new JSONObject().putOpt("modelType", modelType)
                .put("data", new JSONObject().put("queryValue", TEXT)).putOpt("algorithmParameters", params));
    }

    @Test
    void everyModelTypeAnswersKeywordsOfTheText() throws Exception {
        JSONArray valid = query("ONLY_VALID_KEYWORDS", null).array();
        assertTrue(valid.toList().contains("accounting software"), valid.toString());
        assertTrue(valid.toList().contains("Banks"), valid.toString());

        JSONObject ranked = query("RANKED_KEYWORDS", null).array().getJSONObject(0);
        JSONObject first = ranked.getJSONArray("keywords").getJSONObject(0);
        assertEquals("accounting software", first.getString("keyword"));
        // The top score of 2 matches the two occurrences of "accounting software" in TEXT.
        assertEquals(2, first.getInt("score"));

        JSONObject indexed = query("RANKED_KEYWORDS_WITH_INDEX", null).array().getJSONObject(0);
        // "shops" in the first sentence and "shop" in the second are counted together under the
        // key "shop", giving 2.
        assertEquals(2, indexed.getJSONObject("shop").getInt("frequency"));

        JSONObject byFrequency = query("RANKED_KEYWORDS_WITH_FREQ", null).array().getJSONObject(0);
        assertEquals(2, byFrequency.getInt("frequency"));

        // NONE is the model with categories, computed from the keywords through the common tags.
        JSONObject withCategory = query(null, null).array().getJSONObject(0);
        // Equal JSON strings show that the model with categories keeps exactly the ranked keywords
        // of RANKED_KEYWORDS; the following assertions fix the order of its categories.
        assertEquals(withCategory.getJSONArray("keywords").toString(), ranked.getJSONArray("keywords").toString());
        JSONArray categories = withCategory.getJSONArray("categories");
        assertEquals("Technology & Software", categories.getJSONObject(0).getString("categoryTag"));
        assertEquals("Finance & Accounting", categories.getJSONObject(1).getString("categoryTag"));
    }

    @Test
    void topNAndMaxKeywordLengthTakeEffect() throws Exception {
        // With topN "2" and maxKeywordLength "1", the answer is cut to two keywords of one word
        // each, so two-word phrases such as "accounting software" cannot appear.
        JSONObject params = new JSONObject().put("topN", "2").put("maxKeywordLength", "1");
        JSONArray keywords = query("RANKED_KEYWORDS", params).array().getJSONObject(0).getJSONArray("keywords");
        assertEquals(2, keywords.length());
        for (int i = 0; i < keywords.length(); i++) {
            assertEquals(1, keywords.getJSONObject(i).getString("keyword").split(" ").length, keywords.toString());
        }

        JSONArray valid = query("ONLY_VALID_KEYWORDS", new JSONObject().put("maxKeywordLength", "1")).array();
        // A maxKeywordLength of 1 drops the two-word phrase, while single nouns stay in their
        // surface form, such as "shops".
        assertTrue(!valid.toList().contains("accounting software") && valid.toList().contains("shops"), valid.toString());
    }

    @Test
    void missingWikiTitleFileIsABadRequestAndIsReadAgainLater() throws Exception {
        // The wiki scores decide the order of these keywords, which all occur once.
        JSONObject request = new JSONObject().put("modelType", "RANKED_KEYWORDS").put("data",
                new JSONObject().put("queryValue", "The hospital and the pharmacy sell medicine. A restaurant serves coffee. Tourism brings hotel guests."));
        // The answer given while the wiki title scores are loaded is kept so it can be compared
        // with the answer after the file is restored.
        String ranked = TestService.post("/keywordextraction/query", request).body;
        Field scores = KeywordExtraction.class.getDeclaredField("wikiTitlesScore");
        scores.setAccessible(true);
        // Clearing the private static wikiTitlesScore field by reflection makes the next query
        // read the wiki title file again, and that file is then moved aside.
        scores.set(null, null);
        Path titles = Paths.get(NLPFiles.WIKI_TITLE_PATH), aside = titles.resolveSibling("aside.txt");
        Files.move(titles, aside);
        try {
            assertEquals(400, TestService.post("/keywordextraction/query", request).status);
        } finally {
            // Restoring the file in finally means a failed assertion cannot leave it missing for
            // the other tests that share this service.
            Files.move(aside, titles);
        }
        // An identical body after the file returns shows that the scores were loaded again, rather
        // than left empty by the failed read.
        assertEquals(ranked, TestService.post("/keywordextraction/query", request).body);
    }

    @Test
    void badModelTypeAndParametersAreBadRequests() throws Exception {
        assertEquals(400, query("NO_SUCH_MODEL", null).status);
        assertEquals(400, query(null, new JSONObject().put("topN", "ten")).status);
        assertEquals(400, query(null, new JSONObject().put("maxKeywordLength", "long")).status);
        // minLength is not an accepted parameter name, so it is refused just like the unparsable
        // values above.
        assertEquals(400, query(null, new JSONObject().put("minLength", "1")).status);
    }
}
