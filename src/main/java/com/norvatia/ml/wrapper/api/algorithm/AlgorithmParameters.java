package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base of each algorithm's parameters. A request's values reach the setters as strings.
 */
public abstract class AlgorithmParameters {

    /**
     * Hands each key of the request's parameters to its setter. A key with no setter is a
     * BAD_REQUEST; a null JSON sets nothing.
     */
    protected void setCustomAlgorithmParamValues(JSONObject algorithmParamsJson,
            Map<String, BiConsumer<AlgorithmParameters, String>> paramsSetterMap) throws MLException {
        if (algorithmParamsJson == null) {
            return;
        }
        for (String key : algorithmParamsJson.keySet()) {
            BiConsumer<AlgorithmParameters, String> setter = paramsSetterMap.get(key);
            if (setter == null) {
                throw new MLException(StatusCode.BAD_REQUEST, paramsSetterMap.isEmpty() ? "No algorithm parameters are accepted"
                        : "Unknown algorithm parameter: " + key, null);
            }
            setter.accept(this, algorithmParamsJson.get(key).toString());
        }
    }

    public abstract JSONObject toJSON();
}
