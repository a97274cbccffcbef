/*
 * Holds the settings of a WVCS request and turns them back into JSON. The fields are filled
 * through the base class using the setter table below, so a new key needs a constant, a field, a
 * setter and an entry in the static block. Each setter parses the raw string and either stores the
 * result or throws a BAD_REQUEST MLException, so a malformed value fails the request instead of
 * keeping the default.
 */
package com.norvatia.ml.algo.clustering.WVCS;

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

public class WVCSParameters extends AlgorithmParameters {

    /**
     * These are the JSON keys a request may set; toJSON writes the values back under the same keys,
     * since the job processor rebuilds the parameters from it.
     */
    private static final String CALLBACK_URL = "callbackURL";
    private static final String SITE_LIST = "siteList";
    private static final String NEAREST_NEIGHBOURS = "nearestNeighbours";
    //-1 turns the employee-count size flag off
    private static final String ECOUNT_THRESHHOLD = "eCountThreshhold";
    private static final String VECTOR_INPUT = "vectorInput";

    private String callbackURL;
    private List<String> siteList = new ArrayList<>();
    private int nearestNeighbours = 5;
    private int eCountThreshhold = -1;
    private boolean vectorInput = false;

    /**
     * Shared by every instance. It is built once in the static block and wrapped as unmodifiable,
     * so no later code can add or replace a setter.
     */
    private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

    static {
        // A capacity of 5 gives a table of 8 with a resize threshold of 6 under the default load
        // factor, so the five entries never cause a resize.
        Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(5);

        tempReferenceMap.put(CALLBACK_URL,
                (algoParamObj, paramValue) -> ((WVCSParameters) algoParamObj).setCallbackURL(paramValue));

        tempReferenceMap.put(SITE_LIST,
                (algoParamObj, paramValue) -> ((WVCSParameters) algoParamObj).setSiteList(paramValue));

        tempReferenceMap.put(NEAREST_NEIGHBOURS,
                (algoParamObj, paramValue) -> ((WVCSParameters) algoParamObj).setNearestNeighbours(paramValue));

        tempReferenceMap.put(ECOUNT_THRESHHOLD,
                (algoParamObj, paramValue) -> ((WVCSParameters) algoParamObj).setECThreshhold(paramValue));

        tempReferenceMap.put(VECTOR_INPUT,
                (algoParamObj, paramValue) -> ((WVCSParameters) algoParamObj).setVectorInput(paramValue));

        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }

    public WVCSParameters(JSONObject algorithmParamsJson) throws MLException {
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
            // Text that is not a JSON array, such as a bare name without brackets, makes the
            // JSONArray constructor throw and is reported as BAD_REQUEST. The parsed list replaces
            // the default empty one.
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
            // Integer.parseInt does not trim and checks no range, so "0" and "-3" are stored while
            // " 5" and "5.0" are rejected.
            this.nearestNeighbours = Integer.parseInt(nearestNeighbours);
        }
        catch (Exception e) {
            throw new MLException(StatusCode.BAD_REQUEST, "nearestNeighbours param should be an integer", null);
        }
    }

    public int getECThreshhold() {
        return eCountThreshhold;
    }

    private void setECThreshhold(String eCountThreshhold) throws MLException {
        try {
            // Parsed the same way as nearestNeighbours, so any integer is stored.
            this.eCountThreshhold = Integer.parseInt(eCountThreshhold);
        }
        catch (Exception e) {
            throw new MLException(StatusCode.BAD_REQUEST, "eCountThreshhold param should be an integer", null);
        }
    }

    public boolean getVectorInput() {
        return vectorInput;
    }

    private void setVectorInput(String vectorInput) {
        // This never fails. Boolean.parseBoolean gives true only for "true" in any letter case, so
        // "yes" or "1" silently stores false.
        this.vectorInput = Boolean.parseBoolean(vectorInput);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // The list, the count, the threshold and the flag are always written, defaults included.
        // The URL is written only when set, because JSONObject.put with null would drop the key.
        json.put(SITE_LIST, new JSONArray(siteList));
        json.put(NEAREST_NEIGHBOURS, nearestNeighbours);
        json.put(ECOUNT_THRESHHOLD, eCountThreshhold);
        json.put(VECTOR_INPUT, vectorInput);
        if (callbackURL != null) {
            json.put(CALLBACK_URL, callbackURL);
        }
        return json;
    }
}
