package com.norvatia.ml.algo.clustering.wvcsreopen;

import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.algo.clustering.wvcsagentprediction.WVCSAPQuery;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.IOException;

/**
 * Answers re-open queries from the stored model, which WVCSAPQuery fetches and unzips into the
 * model folder.
 */
public class WVCSReOpenQuery extends WVCSAPQuery {

	@Override
	protected QueryResponse runModel(Data data, AlgorithmParameters algorithmParameters, String modelId) throws MLException, IOException {
		return WVCSReOpen.runModel((WVCSData) data, (WVCSNLPParameters) algorithmParameters, modelId);
	}
}
