package com.ls.athena.ots;

import com.alibaba.fastjson.JSON;
import com.tl.dpp.base.redis.JedisFactory;

import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the cloud table store: each row put into a table is appended as JSON to the Redis
 * list "OTS:<table>", where a run reads it back.
 */
public class OtsUtil {

	public static void putOts(String table, List<Map<String, String>> rows) {
		Jedis jedis = JedisFactory.getInstance();
		try {
			for (Map<String, String> row : rows) {
				jedis.rpush("OTS:" + table, JSON.toJSONString(row));
			}
		} finally {
			jedis.close();
		}
	}
}
