/*
 * Runs keyword extraction on the first query string only. It maps the requested model type to a
 * KeywordExtraction model, passes the parsed length and count limits from KEParameters, and wraps
 * the returned array in a QueryResult. The pre-execution hook does nothing.
 */
package com.norvatia.ml.nlp.keywordextraction;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.SimpleQueryData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.List;

import org.json.JSONArray;

public class KEExecutor extends Executor {

    @Override
    protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algoParams, String modelType) throws MLException {

        List<String> queryValueList = ((SimpleQueryData) data).getList();
        // Only index 0 is read, so further strings are ignored, and an empty list makes get throw
        // IndexOutOfBoundsException.
        String queryValue = queryValueList.get(0);
        KEParameters keParams = (KEParameters) algoParams;

        KeywordExtraction.KEModels model;
        // The exact literal NONE selects the default model. Any other value is trimmed and
        // upper-cased, so " ranked_keywords_with_category " matches the constant, and an unknown
        // name becomes a BAD_REQUEST error.
        if (modelType.equals("NONE")) {
            model = KeywordExtraction.KEModels.RANKED_KEYWORDS_WITH_CATEGORY;
        }
        else {
            try {
                model = KeywordExtraction.KEModels.valueOf(modelType.trim().toUpperCase());
            }
            catch (IllegalArgumentException e) {
                throw new MLException(StatusCode.BAD_REQUEST,
                        "Invalid modelType (" + modelType + ") for keyword extraction", e);
            }
        }

        JSONArray response = KeywordExtraction.getKeywords(queryValue, keParams.getMaxKeyLength(), keParams.getTopN(), model);
        QueryResult queryResult = new QueryResult();
        queryResult.setResponse(response);

        return queryResult;
    }

    @Override
    protected void preExecutorProcess(Data data, AlgorithmParameters algoParams, String modelType) throws MLException {

    }

}
