/*
 * Holds the keyword extraction limits topN and maxKeywordLength, which default to 10 and 3. The
 * base class fills them from the request JSON through a static map from parameter name to setter.
 * Each setter parses the string value as an integer and turns any parse failure into a BAD_REQUEST
 * MLException.
 */
package com.norvatia.ml.nlp.keywordextraction;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class KEParameters extends AlgorithmParameters {

    private static final String TOPN = "topN";
    //maxKeyLength IN WORDS
    private static final String MAX_KEY_LENGTH = "maxKeywordLength";
    private int topN = 10;
    private int maxKeywordLength = 3;

    /**
     * Keys are the JSON parameter names. Each lambda casts its target to KEParameters, so the map
     * only works on instances of this class, and it is made unmodifiable once the static block has
     * filled it.
     */
    private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

    static {
        Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(2);

        tempReferenceMap.put(TOPN,
                (algoParamObj, paramValue) -> ((KEParameters) algoParamObj).setTopN(paramValue));

        tempReferenceMap.put(MAX_KEY_LENGTH,
                (algoParamObj, paramValue) -> ((KEParameters) algoParamObj).setMaxKeyLength(paramValue));
        
        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }

    public KEParameters(JSONObject algorithmParamsJson) throws MLException {
        super.setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }

    public int getTopN() {
        return topN;
    }

    private void setTopN(String topN) throws MLException {
        try {
            // Any exception, such as NumberFormatException for "ten" or a null value, becomes the
            // same BAD_REQUEST message, and the cause is not attached.
            this.topN = Integer.parseInt(topN);
        }
        catch (Exception e) {
            throw new MLException(StatusCode.BAD_REQUEST, "topN param should be an integer", null);
        }
    }

    public int getMaxKeyLength() {
        return maxKeywordLength;
    }

    private void setMaxKeyLength(String maxKeywordLength) throws MLException {
        try {
            this.maxKeywordLength = Integer.parseInt(maxKeywordLength);
        }
        catch (Exception e) {
            throw new MLException(StatusCode.BAD_REQUEST, "maxKeywordLength param should be an integer", null);
        }
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    /**
     * The returned set is the key view of an unmodifiable map, so callers can read the accepted
     * names but cannot add to them.
     */
    public static Set<String> getParametersName(){
    	return PARAMS_SETTER_MAP.keySet();
    }    
}
