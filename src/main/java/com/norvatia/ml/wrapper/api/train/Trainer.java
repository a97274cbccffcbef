/*
 * Base for model builders: train runs a fixed sequence of hooks that subclasses fill in, and
 * update reuses that sequence unchanged.
 */
package com.norvatia.ml.wrapper.api.train;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import org.json.JSONObject;

/**
 * Builds, updates and deletes an algorithm's models.
 */
public abstract class Trainer {

    /**
     * The mismatch check runs before anything is persisted, the data goes to the model folder
     * before createModel runs, and postTrainProcess runs only after a model was created. An
     * exception at any step skips the later ones, and createModel's result is returned as it is.
     */
    public JSONObject train(TrainerParameters trParams, AlgorithmParameters algorithmParams, Storage storage) throws MLException {
        ModelKey modelKey = trParams.getModelKey();
        checkAlgorithmMisMatch(modelKey);
        trParams.getData().persistInModelFolder(modelKey);
        JSONObject result = createModel(trParams, algorithmParams);
        postTrainProcess(modelKey, storage);
        return result;
    }

    /**
     * An update trains again with the update's data.
     */
    public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType, Storage storage) throws MLException {
        return train(updateParams, algorithmParams, storage);
    }

    /**
     * Delete is outside the train sequence, and each subclass removes its own stored model.
     */
    public abstract JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParams, Storage storage) throws MLException;

    protected abstract void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException;

    protected abstract JSONObject createModel(TrainerParameters trParams, AlgorithmParameters algorithmParams) throws MLException;

    protected abstract void postTrainProcess(ModelKey modelKey, Storage storage) throws MLException;
}
