/*
 * Kinds of request a model can receive: train, query and update.
 */
package com.norvatia.ml.wrapper.api;

public enum Method {
    TRAIN, QUERY, UPDATE
}
