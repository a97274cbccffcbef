package com.norvatia.ml.algo.clustering.wvcsagentprediction;

import com.norvatia.ml.algo.clustering.WVCS.WVCSData;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.IOException;

/**
 * Answers agent-prediction queries from the stored model, fetched and unzipped into the model
 * folder where runModel reads its map file. Both run under the model's lock, which the job
 * processor holds while it trains and while it removes the folder.
 */
public class WVCSAPQuery extends Executor {

	@Override
	protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {
	}

	@Override
	protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {
		ModelKey modelKey = getModelKey();
		synchronized (modelKey.getModelId().intern()) {
			FileStorageHandler.getImplementation().fetchModel(modelKey.getModelId(), modelKey.getZUID());
			String modelDir = MLFiles.getModelModelFolderPath(modelKey.getModelId());
			FileUtils.unzipFolder(modelDir + ".zip", modelDir);
			try {
				return runModel(data, algorithmParameters, modelKey.getModelId());
			} catch (IOException e) {
				throw new MLException(e.getMessage(), e);
			}
		}
	}

	protected QueryResponse runModel(Data data, AlgorithmParameters algorithmParameters, String modelId) throws MLException, IOException {
		return WVCSAgentPrediction.runModel((WVCSData) data, (WVCSAPParameters) algorithmParameters, modelId);
	}
}
