/*
 * Parameter holder for language prediction that accepts no tunable settings. Its setter map is
 * empty, so the base class gets no parameter names to map, getParametersName returns an empty set
 * and toJSON always yields a new empty object.
 */
package com.norvatia.ml.algo.languageprediction;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class LPParameters extends AlgorithmParameters {

    public static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP = Collections
            .unmodifiableMap(Collections.emptyMap());

    public LPParameters(JSONObject algorithmParamsJson) throws MLException {
        super.setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }

    public static Set<String> getParametersName() {
        return PARAMS_SETTER_MAP.keySet();
    }

    @Override
    public JSONObject toJSON() {
        return new JSONObject();
    }

}
