/*
 * Reads a request's query strings into a list for algorithms without a model, and writes them back
 * as a queryList array.
 */
package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Query strings of an algorithm that needs no model: "queryValue" (one string) or "queryList" (an
 * array, or a string holding one).
 */
public class SimpleQueryData extends Data {

    private final List<String> list;

    public SimpleQueryData(JSONObject dataJson) throws MLException {
        // queryValue wins when both keys are present, and getString throws JSONException when its
        // value is not a string.
        if (dataJson.has("queryValue")) {
            list = new ArrayList<>();
            list.add(dataJson.getString("queryValue"));
        }
        else if (dataJson.has("queryList")) {
            Object queryList = dataJson.get("queryList");
            // A string is parsed as JSON array text, so its content must look like ["a", "b"].
            list = Utils.getListData(queryList instanceof JSONArray ? (JSONArray) queryList : new JSONArray(queryList.toString()));
        }
        else {
            throw new MLException(StatusCode.BAD_REQUEST, "queryValue or queryList is required", null);
        }
    }

    public List<String> getList() {
        return list;
    }

    @Override
    public JSONObject toJSON() {
        // The list is always written as queryList, even when the request gave queryValue.
        return new JSONObject().put("queryList", new JSONArray(list));
    }

    @Override
    public void appendParentData(ModelKey parentModelkey) {
    }
}
