package com.norvatia.ml.wrapper.api;

import com.norvatia.ml.wrapper.api.algorithm.Algorithm;

/**
 * Names one model: the algorithm it belongs to, its owner and its id.
 */
public class ModelKey {

    private final Algorithm algorithm;
    private final String zuid;
    private final String modelId;

    public ModelKey(Algorithm algorithm, String zuid, String modelId) {
        this.algorithm = algorithm;
        this.zuid = zuid;
        this.modelId = modelId;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public String getZUID() {
        return zuid;
    }

    public String getModelId() {
        return modelId;
    }
}
