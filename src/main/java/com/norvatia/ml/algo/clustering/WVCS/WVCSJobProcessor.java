/*
 * Runs WVCS model builds in the background from Redis lists. submitJob pushes onto the left of the
 * wait queue. The worker atomically moves jobs from its right end into the processing queue, so
 * they run in arrival order. While a job runs, its text sits in a marker file under the user's
 * home directory, and init uses that marker to requeue a job interrupted by a stop. Each job
 * builds the model under a per-model-id lock and publishes a cache-expiry message. It then posts
 * the result to callbackURL; a failed callback stores the job with its response in CALL_FAILED_SET
 * for WVCSCallBackRetry. A failed job goes to FAILED_QUEUE.
 */
package com.norvatia.ml.algo.clustering.WVCS;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.ISCGenerator;
import com.zoho.conf.Configuration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WVCSJobProcessor implements Runnable {

	/**
	 * The shared {wvcs} hash tag keeps these keys in one cluster slot, which the two-key
	 * brpoplpush needs.
	 */
	public static final String WAIT_QUEUE = "wait_queue{wvcs}";
	public static final String PROCESSING_QUEUE = "processing_queue{wvcs}";
	public static final String FAILED_QUEUE = "failed_processing{wvcs}";
	public static final String CALL_FAILED_SET = "callback_failed{wvcs}";
	private static final Logger LOGGER = Logger.getLogger(WVCSJobProcessor.class.getName());

	/**
	 * One client shared with WVCSCallBackRetry, which also reuses requestConfig.
	 */
	public static final CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault();
	private static int connection_timeout_milli = 30000;
	public static RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(connection_timeout_milli).setConnectTimeout(connection_timeout_milli)
			.setSocketTimeout(connection_timeout_milli).build();

	public static void init() {
		// The marker survives only if the previous process stopped between writing it and deleting
		// it in the job's finally block.
		if (Files.exists(Paths.get(System.getProperty("user.home"), "running_job.wvcs"))) {
			try {
				String job = new String(Files.readAllBytes(Paths.get(System.getProperty("user.home"), "running_job.wvcs")));
				Redis.getCluster().lrem(PROCESSING_QUEUE, 1, job);
				// rpush puts the job on the end that brpoplpush pops from, so the revived job runs
				// next.
				Redis.getCluster().rpush(WAIT_QUEUE, job);
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Failed to revive job at startup\t", e);
			} finally {
				try {
					// Deleted even when revival failed, so the same marker is not replayed at
					// every startup.
					Files.deleteIfExists(Paths.get(System.getProperty("user.home"), "running_job.wvcs"));
				} catch (IOException e) {
				}
			}
		}
		// A single worker thread, so jobs run one at a time.
		new Thread(new WVCSJobProcessor()).start();
	}

	public static void submitJob(String job) {
		Redis.getCluster().lpush(WAIT_QUEUE, job);
	}

	public static void jobProcessor() {
		while (true) {
			// In read-only mode the worker takes no jobs and rechecks every 30 seconds.
			if (Configuration.getBoolean("app.readonly", Boolean.FALSE.toString())) {
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
				continue;
			}
			String modelId = null;
			String zuid = null;
			JSONObject jobJSON = null;
			// Blocks for up to 30 seconds and returns null on timeout, which just restarts the
			// loop.
			String job = Redis.getCluster().brpoplpush(WAIT_QUEUE, PROCESSING_QUEUE, 30);
			if (job != null) {
				try {
					// CREATE_NEW throws if a marker already exists, which sends this job to the
					// failed queue.
					Files.write(Paths.get(System.getProperty("user.home"), "running_job.wvcs"), job.getBytes(), StandardOpenOption.CREATE_NEW);
					Thread.sleep(5000);
					jobJSON = new JSONObject(job);
					modelId = jobJSON.getString("modelId");
					// intern yields one String instance per id, so any code synchronizing on the
					// same interned id waits for the build.
					synchronized (modelId.intern()) {
						zuid = jobJSON.getString("zuid");
						ModelKey modelKey = new ModelKey(Algorithm.getAlgorithm("wvcs"), zuid, modelId);
						// The job's key is spelled "delimeter", as it stands.
						WVCSData data = new WVCSData(MLFiles.getModelDataFilePath(modelId), jobJSON.getBoolean("columnNameSpecified"),
								jobJSON.getString("delimeter"));
						WVCSParameters parameters = new WVCSParameters(jobJSON.getJSONObject("algorithmParameters"));
						JSONObject res = WVCS.createModel(modelKey, data, parameters);
						// Expire cached copies before the callback, so a query sent on it sees the new model.
						Redis.getCluster().publish("wvcs.cache.expiry.notification", modelKey.getModelId());
						URIBuilder builder = new URIBuilder(jobJSON.getString("callbackURL")).setParameter("iscsignature", ISCGenerator.generate());
						HttpPost post = new HttpPost(builder.build());
						post.setConfig(requestConfig);
						StringEntity entity = new StringEntity(res.toString(), ContentType.APPLICATION_JSON);
						post.setEntity(entity);
						try (CloseableHttpResponse response = HTTP_CLIENT.execute(post)) {
							if (response.getStatusLine().getStatusCode() != 200) {
								String message = EntityUtils.toString(response.getEntity());
								LOGGER.log(Level.SEVERE, "Failed request: {0} \n response: {1} \n modelId: {2}  \n zuid: {3}", new Object[] { post.getURI(), message, modelId, zuid });
								// The built response is stored with the job so the retry task can
								// resend it without rebuilding.
								jobJSON.put("response", res);
								// Increment 0 adds a new member with score 0 and leaves an
								// existing member's score unchanged.
								Redis.getCluster().zincrby(CALL_FAILED_SET, 0, jobJSON.toString());
							}
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE, "Failed request: {0} \n error message: {1} \n modelId: {2}  \n zuid: {3} \n stacktrace: {4}",
									new Object[] { post.getURI(), e.getMessage(), modelId, zuid, ExceptionUtils.getStackTrace(e) });
							jobJSON.put("response", res);
							Redis.getCluster().zincrby(CALL_FAILED_SET, 0, jobJSON.toString());
						}
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception on job: \n modelId: {0} \n zuid: {1} \n message: {2} \n trace: {3}",
							new Object[] { modelId, zuid, e.getMessage(), ExceptionUtils.getStackTrace(e) });
					// the job may have failed before it was parsed
					Redis.getCluster().lpush(FAILED_QUEUE, jobJSON != null ? jobJSON.toString() : job);
				} finally {
					try {
						Files.deleteIfExists(Paths.get(System.getProperty("user.home"), "running_job.wvcs"));
					} catch (IOException e) {
					}
					// Under the model's lock, so no query is reading the model folder it removes.
					synchronized (String.valueOf(modelId).intern()) {
						// Runs after every job, successful or not, so the model folder does not
						// outlive the build.
						FileUtils.deleteDirectory(MLFiles.getModelFolderPath(modelId));
					}
					// lrem with count 1 removes a single occurrence of the job text from the
					// processing queue.
					Redis.getCluster().lrem(PROCESSING_QUEUE, 1, job);
				}
			}
		}
	}

	@Override
	public void run() {
		jobProcessor();
	}

}
