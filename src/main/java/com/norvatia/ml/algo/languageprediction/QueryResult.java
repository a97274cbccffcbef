/*
 * Holds the JSON array built by an executor and returns that same array from toJSON; it stays null
 * until setResponse is called.
 */
package com.norvatia.ml.algo.languageprediction;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import org.json.JSONArray;

public class QueryResult implements QueryResponse {

    private JSONArray response;

    @Override
    public JSONArray toJSON() {
        return response;
    }

    public void setResponse(JSONArray response) {
        this.response = response;
    }

}
