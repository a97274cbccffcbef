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
	protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {
		try {
			return WVCSReOpen.runModel((WVCSData) data, (WVCSNLPParameters) algorithmParameters, getModelKey().getModelId());
		} catch (IOException e) {
			throw new MLException(e.getMessage(), e);
		}
	}
}
