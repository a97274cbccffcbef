/*
 * Holds the re-open query settings: a use-case name, a neighbour count and a distance threshold.
 * They are filled from the request JSON through a per-key setter table, and toJSON writes all
 * three back, defaults included. Keys that are never set keep "default", 5 and 0. A malformed
 * number raises a BAD_REQUEST MLException.
 */
package com.norvatia.ml.algo.clustering.wvcsreopen;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WVCSNLPParameters extends AlgorithmParameters {

    /**
     * These are the JSON keys a request may set.
     */
    private static final String USECASE_NAME = "usecaseName";
    private static final String NEAREST_NEIGHBOURS = "nearestNeighbours";
    //a cosine from 0 to 1; runModel scales it by 1E08
    private static final String DISTANCE_THRESHOLD = "distanceThreshold";

    private String usecaseName = "default";
    private int nearestNeighbours = 5;
    private double distanceThreshold = 0;

    private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

    static {
        // A capacity of 3 gives a table of 4 whose resize threshold of 3 holds all three setters.
        Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(3);

        tempReferenceMap.put(USECASE_NAME,
                (algoParamObj, paramValue) -> ((WVCSNLPParameters) algoParamObj).setUsecaseName(paramValue));

        tempReferenceMap.put(NEAREST_NEIGHBOURS,
                (algoParamObj, paramValue) -> ((WVCSNLPParameters) algoParamObj).setNearestNeighbours(paramValue));

        tempReferenceMap.put(DISTANCE_THRESHOLD,
                (algoParamObj, paramValue) -> ((WVCSNLPParameters) algoParamObj).setDistanceThreshold(paramValue));

        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }

    public WVCSNLPParameters(JSONObject algorithmParamsJson) throws MLException {
        super.setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }

    public String getUsecaseName() {
        return usecaseName;
    }

    private void setUsecaseName(String usecaseName) {
        // Any string is stored here, the empty one included; nothing is checked.
        this.usecaseName = usecaseName;
    }

    public int getNearestNeighbours() {
        return nearestNeighbours;
    }

    private void setNearestNeighbours(String nearestNeighbours) throws MLException {
        try {
            // Integer.parseInt does not trim, so " 5" is rejected, while "0" and negative values
            // pass.
            this.nearestNeighbours = Integer.parseInt(nearestNeighbours);
        }
        catch (Exception e) {
            throw new MLException(StatusCode.BAD_REQUEST, "nearestNeighbours param should be an integer", null);
        }
    }

    public double getDistanceThreshold() {
        return distanceThreshold;
    }

    private void setDistanceThreshold(String distanceThreshold) throws MLException {
        try {
            // Unlike parseInt, Double.parseDouble trims spaces and accepts forms such as "1e-2"
            // and "NaN". No 0 to 1 range is enforced here.
            this.distanceThreshold = Double.parseDouble(distanceThreshold);
        }
        catch (Exception e) {
            throw new MLException(StatusCode.BAD_REQUEST, "distanceThreshold param should be a number", null);
        }
    }

    @Override
    public JSONObject toJSON() {
        return new JSONObject().put(USECASE_NAME, usecaseName).put(NEAREST_NEIGHBOURS, nearestNeighbours)
                .put(DISTANCE_THRESHOLD, distanceThreshold);
    }
}
