/*
 * Builds one static Jedis pool from redis.properties when the class loads, then runs caller
 * actions against a connection borrowed from it. The try-with-resources returns the connection to
 * the pool even when the action throws, and this class never closes the pool.
 */
package com.tl.easb.utils.template;

import java.io.InputStream;
import java.util.Properties;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Runs an action with a Jedis borrowed from the pool configured in redis.properties and gives
 * it back afterwards.
 */
public class RedisOperation {

	public interface ActionWithVoid<T> {
		void doWithJedis(Jedis jedis);
	}

	public interface ActionWithRet<T> {
		T doWithJedis(Jedis jedis);
	}

	private static final JedisPool POOL;

	static {
		Properties config = new Properties();
		try (InputStream in = RedisOperation.class.getClassLoader().getResourceAsStream("redis.properties")) {
			config.load(in);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		JedisPoolConfig poolConfig = new JedisPoolConfig();
		// All five keys must be present and numeric. A missing or bad value makes parseInt throw
		// outside the try, which still fails class initialization.
		poolConfig.setMaxTotal(Integer.parseInt(config.getProperty("redis.maxTotal")));
		poolConfig.setMaxIdle(Integer.parseInt(config.getProperty("redis.maxIdle")));
		POOL = new JedisPool(poolConfig, config.getProperty("redis.host"),
				Integer.parseInt(config.getProperty("redis.port")),
				Integer.parseInt(config.getProperty("redis.timeout")));
	}

	public static <T> void runWithJedis(ActionWithVoid<T> action) {
		try (Jedis jedis = POOL.getResource()) {
			action.doWithJedis(jedis);
		}
	}

	public static <T> T runWithJedis(ActionWithRet<T> action) {
		try (Jedis jedis = POOL.getResource()) {
			return action.doWithJedis(jedis);
		}
	}
}
