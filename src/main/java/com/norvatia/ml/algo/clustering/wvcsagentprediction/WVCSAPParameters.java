/*
 * Holds the agent-prediction request settings, parsed from the request JSON through a per-key
 * setter table and turned back into JSON by toJSON. These settings are a callback URL, a site list
 * and a neighbour count. A malformed list or number raises a BAD_REQUEST MLException, and keys
 * that are never set keep null, an empty list and 5.
 */
package com.norvatia.ml.algo.clustering.wvcsagentprediction;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WVCSAPParameters extends AlgorithmParameters {

    /**
     * These are the JSON keys a request may set; toJSON writes the values back under the same keys,
     * since the job processor rebuilds the parameters from it.
     */
    private static final String CALLBACK_URL = "callbackURL";
    private static final String SITE_LIST = "siteList";
    private static final String NEAREST_NEIGHBOURS = "nearestNeighbours";

    private String callbackURL;
    private List<String> siteList = new ArrayList<>();
    private int nearestNeighbours = 5;

    /**
     * One table serves every instance, and the unmodifiable wrapper stops later changes to it.
     */
    private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

    static {
        // A capacity of 3 gives a table of 4 whose resize threshold is 3, so the three setters fit
        // without a resize.
        Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(3);

        tempReferenceMap.put(CALLBACK_URL,
                (algoParamObj, paramValue) -> ((WVCSAPParameters) algoParamObj).setCallbackURL(paramValue));

        tempReferenceMap.put(SITE_LIST,
                (algoParamObj, paramValue) -> ((WVCSAPParameters) algoParamObj).setSiteList(paramValue));

        tempReferenceMap.put(NEAREST_NEIGHBOURS,
                (algoParamObj, paramValue) -> ((WVCSAPParameters) algoParamObj).setNearestNeighbours(paramValue));

        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }

    public WVCSAPParameters(JSONObject algorithmParamsJson) throws MLException {
        super.setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }

    public String getCallbackURL() {
        return callbackURL;
    }

    private void setCallbackURL(String callbackURL) {
        this.callbackURL = callbackURL;
    }

    public List<String> getSiteList() {
        return siteList;
    }

    /**
     * A JSON array of the keys to remove from the model.
     */
    private void setSiteList(String siteList) throws MLException {
        try {
            // Any text that is not a JSON array, such as a bare name, fails here and is reported
            // as BAD_REQUEST. The parsed list replaces the default.
            this.siteList = Utils.getListData(new JSONArray(siteList));
        }
        catch (JSONException e) {
            throw new MLException(StatusCode.BAD_REQUEST, "siteList param should be a JSON array", null);
        }
    }

    public int getNearestNeighbours() {
        return nearestNeighbours;
    }

    private void setNearestNeighbours(String nearestNeighbours) throws MLException {
        try {
            // There is no trimming or range check: "5" and "-1" parse, while " 5" and "5.0" are
            // BAD_REQUEST.
            this.nearestNeighbours = Integer.parseInt(nearestNeighbours);
        }
        catch (Exception e) {
            throw new MLException(StatusCode.BAD_REQUEST, "nearestNeighbours param should be an integer", null);
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put(SITE_LIST, new JSONArray(siteList));
        json.put(NEAREST_NEIGHBOURS, nearestNeighbours);
        // The URL is written only when set, because putting null would drop the key in JSONObject.
        // The list and the count are always written.
        if (callbackURL != null) {
            json.put(CALLBACK_URL, callbackURL);
        }
        return json;
    }
}
