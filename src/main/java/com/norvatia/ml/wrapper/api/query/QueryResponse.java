package com.norvatia.ml.wrapper.api.query;

import org.json.JSONArray;

/**
 * What a query answers.
 */
public interface QueryResponse {

    JSONArray toJSON();
}
