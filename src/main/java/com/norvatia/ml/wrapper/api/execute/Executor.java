package com.norvatia.ml.wrapper.api.execute;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

/**
 * Runs an algorithm's queries. One executor serves every request of its algorithm, so the model
 * key of the request in progress is kept per thread.
 */
public abstract class Executor {

    private static final ThreadLocal<ModelKey> MODEL_KEY = new ThreadLocal<>();

    public QueryResponse execute(ModelKey modelKey, Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {
        MODEL_KEY.set(modelKey);
        try {
            preExecutorProcess(data, algorithmParameters, modelType);
            return executeAlgorithm(data, algorithmParameters, modelType);
        }
        finally {
            MODEL_KEY.remove();
        }
    }

    /**
     * @return the key of the model the current request queries
     */
    protected ModelKey getModelKey() {
        return MODEL_KEY.get();
    }

    protected abstract void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException;

    protected abstract QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException;
}
