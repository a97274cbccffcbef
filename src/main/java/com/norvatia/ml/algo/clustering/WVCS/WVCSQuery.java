/*
 * Answers WVCS queries after preExecutorProcess loads the model's map into the shared cache,
 * fetching and unzipping it from file storage the first time the model is seen. executeAlgorithm
 * then passes the query, with the model id, to WVCS.runModel. Each instance also starts a daemon
 * listener thread for the expiry channel.
 */
package com.norvatia.ml.algo.clustering.WVCS;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers WVCS queries from each model's map, kept in a local cache by model id. A retrain, a
 * removal or a delete publishes the model id, and the listener drops the cached map.
 */
public class WVCSQuery extends Executor {

	private static final Logger LOGGER = Logger.getLogger(WVCSQuery.class.getName());

	/**
	 * Shared by all instances. It holds at most 100 maps and drops one left unread for an hour,
	 * after which the next query reloads it from storage.
	 */
	public static final Cache<String, Object> cache = CacheBuilder.newBuilder().maximumSize(100).expireAfterAccess(1, TimeUnit.HOURS).build();

	public WVCSQuery() {
		// If the subscription throws, the error is logged and the thread ends, so cached maps are
		// then dropped only by size or idle time.
		Thread listener = new Thread(() -> {
			try {
				Redis.getCluster().subscribe(new LocalCacheExpiryListner(), "wvcs.cache.expiry.notification");
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Cache expiry listener stopped", e);
			}
		}, LocalCacheExpiryListner.class.getName());
		listener.setDaemon(true);
		listener.start();
	}

	@Override
	protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {
		ModelKey modelKey = getModelKey();
		String modelId = modelKey.getModelId();
		// Interned strings with equal text are one object, so threads querying the same model wait
		// on each other. Because the null check is inside the lock, a thread that waited finds the
		// map cached and skips the fetch.
		synchronized (modelId.intern()) {
			if (cache.getIfPresent(modelId) == null) {
				FileStorageHandler.getImplementation().fetchModel(modelId, modelKey.getZUID());
				String modelDir = MLFiles.getModelModelFolderPath(modelId);
				FileUtils.unzipFolder(modelDir + ".zip", modelDir);
				// If any step above throws, nothing is cached and the next query tries again.
				cache.put(modelId, KryoWrapper.fileToObject(modelDir + File.separator + FileUtils.Filename.MAPMODEL.getName(), HashMap.class));
			}
		}
	}

	@Override
	protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {
		try {
			return WVCS.runModel((WVCSData) data, (WVCSParameters) algorithmParameters, getModelKey().getModelId());
		} catch (IOException e) {
			throw new MLException(e.getMessage(), e);
		}
	}
}
