package com.norvatia.ml.wrapper.redis;

import redis.clients.jedis.JedisPooled;

/**
 * The service's one Redis client, on the "redis.host" and "redis.port" properties
 * (127.0.0.1:6379 by default).
 */
public class Redis {

    private static JedisPooled client;

    public static synchronized JedisPooled getCluster() {
        if (client == null) {
            client = new JedisPooled(System.getProperty("redis.host", "127.0.0.1"),
                    Integer.parseInt(System.getProperty("redis.port", "6379")));
        }
        return client;
    }
}
