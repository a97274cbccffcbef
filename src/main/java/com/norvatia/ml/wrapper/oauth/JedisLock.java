package com.norvatia.ml.wrapper.oauth;

import java.util.Collections;
import java.util.UUID;

import redis.clients.jedis.UnifiedJedis;
import redis.clients.jedis.params.SetParams;

/**
 * A lock shared by every instance of the service: a Redis key that one holder sets, with an expiry
 * so that a holder that dies does not keep it.
 */
public class JedisLock {

    private static final String RELEASE_SCRIPT = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
    private static final long RETRY_MILLIS = 100;

    private final String key;
    private final long acquireTimeoutMillis;
    private final long expiryMillis;
    private final String token = UUID.randomUUID().toString();

    public JedisLock(String key, long acquireTimeoutMillis, long expiryMillis) {
        this.key = key;
        this.acquireTimeoutMillis = acquireTimeoutMillis;
        this.expiryMillis = expiryMillis;
    }

    /**
     * Tries until the acquire timeout passes.
     *
     * @return true when this lock now holds the key
     */
    public boolean acquire(UnifiedJedis client) throws InterruptedException {
        long deadline = System.currentTimeMillis() + acquireTimeoutMillis;
        while (true) {
            if ("OK".equals(client.set(key, token, SetParams.setParams().nx().px(expiryMillis)))) {
                return true;
            }
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            Thread.sleep(RETRY_MILLIS);
        }
    }

    /**
     * Frees the key, unless it expired and another holder took it since.
     */
    public void release(UnifiedJedis client) {
        client.eval(RELEASE_SCRIPT, Collections.singletonList(key), Collections.singletonList(token));
    }
}
