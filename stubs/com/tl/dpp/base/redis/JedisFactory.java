package com.tl.dpp.base.redis;

import java.io.InputStream;
import java.util.Properties;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the data-processing platform's Redis factory: a new Jedis on the Redis named in
 * redis.properties.
 */
public class JedisFactory {
	private static final Properties CONFIG = new Properties();

	static {
		try (InputStream in = JedisFactory.class.getClassLoader().getResourceAsStream("redis.properties")) {
			CONFIG.load(in);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static Jedis getInstance() {
		return new Jedis(CONFIG.getProperty("redis.host"), Integer.parseInt(CONFIG.getProperty("redis.port")));
	}
}
