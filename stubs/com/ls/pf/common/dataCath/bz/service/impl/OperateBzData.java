package com.ls.pf.common.dataCath.bz.service.impl;

import com.ls.pf.common.dataCatch.bz.bo.ObjectBz;
import com.ls.pf.common.dataCath.bz.service.IOperateBzData;
import com.tl.dpp.base.redis.JedisFactory;

import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * Stand-in for the platform data cache (the operateBzData bean): each terminal document replaces
 * the Redis hash "OBJBZ:<terminal id>" (public cache) or "OBJBZ:SQR:<terminal id>" (SQR cache).
 */
public class OperateBzData implements IOperateBzData {
	public static final String KEY_PREFIX = "OBJBZ:";
	public static final String SQR_KEY_PREFIX = "OBJBZ:SQR:";

	@Override
	public void saveObj(List<ObjectBz> list) {
		save(KEY_PREFIX, list);
	}

	@Override
	public void saveObjSQR(List<ObjectBz> list) {
		save(SQR_KEY_PREFIX, list);
	}

	private static void save(String prefix, List<ObjectBz> list) {
		Jedis jedis = JedisFactory.getInstance();
		try {
			Pipeline pipeline = jedis.pipelined();
			for (ObjectBz obj : list) {
				Map<String, String> hash = obj.toHash();
				String key = prefix + hash.get("tmnlId");
				pipeline.del(key);
				pipeline.hmset(key, hash);
			}
			pipeline.sync();
		} finally {
			jedis.close();
		}
	}
}
