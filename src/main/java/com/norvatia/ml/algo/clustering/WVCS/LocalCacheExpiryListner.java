/*
 * Redis pub/sub subscriber that evicts the WVCSQuery cache entry whose key is each received
 * message.
 */
package com.norvatia.ml.algo.clustering.WVCS;

import redis.clients.jedis.JedisPubSub;

public class LocalCacheExpiryListner extends JedisPubSub {
	
	@Override
	public void onMessage(String channel, String message) {
		WVCSQuery.cache.invalidate(message);
	}
	
}
