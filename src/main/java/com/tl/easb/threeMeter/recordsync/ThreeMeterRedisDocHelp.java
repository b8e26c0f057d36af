package com.tl.easb.threeMeter.recordsync;

import com.ls.pf.common.dataCatch.bz.bo.ObjectBz;
import com.tl.easb.utils.template.RedisOperation;

import java.util.Collections;
import java.util.List;

import redis.clients.jedis.Jedis;

/**
 * Keeps the four-meter terminal documents in Redis: one hash a terminal, "THREE_METER_DOC:" and
 * its terminal id, holding the fields of its ObjectBz.
 */
public class ThreeMeterRedisDocHelp {
	public static final String KEY_PREFIX = "THREE_METER_DOC:";

	public void saveObj(ObjectBz objBz) {
		saveObj(Collections.singletonList(objBz));
	}

	/** Writes each document's fields into its terminal's hash. */
	public void saveObj(final List<ObjectBz> list) {
		RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Object>() {
			@Override
			public void doWithJedis(Jedis jedis) {
				for (ObjectBz objBz : list) {
					jedis.hmset(key(objBz), objBz.toHash());
				}
			}
		});
	}

	/** Deletes the documents of the listed terminals. */
	public void removeObj(final List<ObjectBz> list) {
		RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Object>() {
			@Override
			public void doWithJedis(Jedis jedis) {
				for (ObjectBz objBz : list) {
					jedis.del(key(objBz));
				}
			}
		});
	}

	private static String key(ObjectBz objBz) {
		return KEY_PREFIX + objBz.toHash().get("tmnlId");
	}
}
