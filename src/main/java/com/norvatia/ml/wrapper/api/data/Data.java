package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.exception.MLException;

import org.json.JSONObject;

/**
 * The data part of a request, read by each algorithm's own Data class.
 */
public abstract class Data {

    public abstract JSONObject toJSON() throws MLException;

    public abstract void appendParentData(ModelKey parentModelkey) throws MLException;

    /**
     * Keeps the request's training data in the model's folder before a model is built. Data that
     * trains nothing keeps nothing.
     */
    public void persistInModelFolder(ModelKey modelKey) throws MLException {
    }
}
