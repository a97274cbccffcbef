package com.norvatia.ml.wrapper.api;

/**
 * How an update request changes a stored model: its rows are added to it.
 */
public enum UpdateType {
    APPEND
}
