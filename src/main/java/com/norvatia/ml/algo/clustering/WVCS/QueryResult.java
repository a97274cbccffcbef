/*
 * Holds a query result as a raw string, returned as is or parsed as a JSON array.
 */
package com.norvatia.ml.algo.clustering.WVCS;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import org.json.JSONArray;

public class QueryResult implements QueryResponse {
	
	private String resultString;
	
	public void setResultString(String resultString){
		this.resultString = resultString;
	}
	
	public String getResult() {
		return resultString;
	}

	/**
	 * Parses again on each call; org.json throws JSONException if the string is not an array.
	 */
	public JSONArray toJSON() {
		return new JSONArray(resultString);
	}

}
