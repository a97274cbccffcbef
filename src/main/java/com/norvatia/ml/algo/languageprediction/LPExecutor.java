/*
 * Runs language prediction over a batch of query strings. The constructor prepares the shared
 * detector through LanguagePrediction.init. executeAlgorithm then builds one JSON object per
 * input, holding the original text and its language probabilities, and wraps the array in a
 * QueryResult. The pre-execution hook does nothing.
 */
package com.norvatia.ml.algo.languageprediction;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.SimpleQueryData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LPExecutor extends Executor {

    /**
     * Construction fails with MLException if the language profiles cannot be read, so no executor
     * exists without a built detector.
     */
    public LPExecutor() throws MLException {
        LanguagePrediction.init();
    }

    @Override
    protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {

        SimpleQueryData queryData = (SimpleQueryData) data;
        List<String> queryList = queryData.getList();

        JSONArray response = new JSONArray();

        // Results keep the order of the input list. One invalid string makes predictLanguage
        // throw, and the whole batch then fails with no partial output.
        for (String queryValue : queryList) {
            JSONObject result = new JSONObject();
            result.put("queryValue", queryValue);
            result.put("predictionProbabilities",LanguagePrediction.predictLanguage(queryValue));
            response.put(result);
        }

        QueryResult queryResult = new QueryResult();
        queryResult.setResponse(response);

        return queryResult;
    }

    @Override
    protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {

    }

}
