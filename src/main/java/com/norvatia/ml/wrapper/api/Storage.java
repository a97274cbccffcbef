package com.norvatia.ml.wrapper.api;

/**
 * Where a trained model is kept. Models are kept as files under the service's home folder.
 */
public enum Storage {
    FILE
}
