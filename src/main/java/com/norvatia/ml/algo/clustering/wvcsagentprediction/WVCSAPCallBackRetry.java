/*
 * Retries failed agent-prediction callbacks as a timer task. A Redis lock keeps runs from
 * overlapping, and a Redis timestamp limits the real work to once per RETRY_INTERVAL, whatever the
 * timer period is. Each pass re-posts the stored response of every job in the failed-callback set
 * with a score from 0 to 17. It removes the jobs answered with 200, adds 1 to the rest, and
 * finally drops any with 18 or more.
 */
package com.norvatia.ml.algo.clustering.wvcsagentprediction;

import com.norvatia.ml.algo.clustering.WVCS.WVCSJobProcessor;
import com.norvatia.ml.wrapper.oauth.JedisLock;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.ISCGenerator;

import java.util.List;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WVCSAPCallBackRetry extends TimerTask {

	private static final String LOCK_KEY = "callback.retry.lock{wvcsap}";
	private static final String CALLBACK_LAST_RETRY = "callback.last.retry{wvcsap}";
	private static final Logger LOGGER = Logger.getLogger(WVCSAPCallBackRetry.class.getName());
	/**
	 * 3600000 / 6 = 600000 ms, which is ten minutes.
	 */
	private static final long RETRY_INTERVAL = 3600000/6;

	@Override
	public void run() {
		boolean lockAcquired = false;
		JedisLock lock = new JedisLock(LOCK_KEY, 10000L, RETRY_INTERVAL);
		try {
			lockAcquired = lock.acquire(Redis.getCluster());
			if (!lockAcquired) {
				return;
			}
			String lastRetry = Redis.getCluster().get(CALLBACK_LAST_RETRY);
			// With no timestamp yet, the sum is 0 + 600000, long past, so the first run retries at
			// once.
			long lastRetryMilliSec = lastRetry == null ? 0 : Long.parseLong(lastRetry);
			if (lastRetryMilliSec + RETRY_INTERVAL <= System.currentTimeMillis()) {
				// The job processor adds a job with score 0, and each failed retry adds 1. A job
				// that keeps failing is therefore posted 18 times: at score 17 a failure makes it
				// 18, and the cleanup at the end of that pass removes it.
				List<String> retries = Redis.getCluster().zrangeByScore(WVCSAPJobProcessor.CALL_FAILED_SET, 0, 17);
				retries.forEach(job -> {
					try {
						JSONObject jobJSON = new JSONObject(job);
						JSONObject res = jobJSON.getJSONObject("response");
						String modelId = jobJSON.getString("modelId");
						String zuid = jobJSON.getString("zuid");
						URIBuilder builder = new URIBuilder(jobJSON.getString("callbackURL")).setParameter("iscsignature", ISCGenerator.generate());
						HttpPost post = new HttpPost(builder.build());
						post.setConfig(WVCSJobProcessor.requestConfig);
						StringEntity entity = new StringEntity(res.toString(), ContentType.APPLICATION_JSON);
						post.setEntity(entity);
						try (CloseableHttpResponse response = WVCSJobProcessor.HTTP_CLIENT.execute(post)) {
							if (response.getStatusLine().getStatusCode() != 200) {
								String message = EntityUtils.toString(response.getEntity());
								LOGGER.log(Level.SEVERE, "Failed request: {0} \n response: {1} \n modelId: {2}  \n zuid: {3}",
										new Object[] { post.getURI(), message, modelId, zuid });
								Redis.getCluster().zincrby(WVCSAPJobProcessor.CALL_FAILED_SET, 1, jobJSON.toString());
							} else {
								// Only status 200 counts as delivered; any other code, even
								// another 2xx, raises the score.
								Redis.getCluster().zrem(WVCSAPJobProcessor.CALL_FAILED_SET, jobJSON.toString());
							}
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE, "Failed request: {0} \n error message: {1} \n modelId: {2}  \n zuid: {3} \n stacktrace: {4}",
									new Object[] { post.getURI(), e.getMessage(), modelId, zuid, ExceptionUtils.getStackTrace(e) });
							Redis.getCluster().zincrby(WVCSAPJobProcessor.CALL_FAILED_SET, 1, jobJSON.toString());
						}
					} catch(Exception e) {
						LOGGER.log(Level.SEVERE, "Callback retry failed!!!", e);
					}
				});
				// The time is stamped after every pass whatever the outcome, so the next pass
				// waits a full interval.
				Redis.getCluster().set(CALLBACK_LAST_RETRY, String.valueOf(System.currentTimeMillis()));
				Redis.getCluster().zremrangeByScore(WVCSAPJobProcessor.CALL_FAILED_SET, 18, Double.MAX_VALUE);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			if (lockAcquired) {
				lock.release(Redis.getCluster());
			}
		}
	}

}
