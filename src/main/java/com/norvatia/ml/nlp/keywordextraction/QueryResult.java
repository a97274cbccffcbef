package com.norvatia.ml.nlp.keywordextraction;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import org.json.JSONArray;

/**
 * All the query for this Micro Service have this query as the standard response.
 * 
 *
 */
public class QueryResult implements QueryResponse {

  private JSONArray response;

  @Override
  public JSONArray toJSON() {
    // Returns an empty array rather than null when nothing was set, and keeps it so repeated calls
    // return the same instance.
    if (response == null) {
      response = new JSONArray();
    }
    return response;
  }

  public void setResponse(JSONArray response) {
    this.response = response;
  }
}
