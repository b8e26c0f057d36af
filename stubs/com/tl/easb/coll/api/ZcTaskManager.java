package com.tl.easb.coll.api;

import com.tl.dpp.base.redis.JedisFactory;

import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the collection platform's task manager. The collection points (cp nodes) of a
 * sub-task are kept in the Redis set ZCTASK:CPS:&lt;subtaskId&gt;, where a run sets them up.
 */
public class ZcTaskManager {
	public static final String CPS_KEY = "ZCTASK:CPS:";

	/**
	 * The collection points of the sub-task; clearing the returned set clears them on the
	 * platform as well.
	 */
	public static Set<String> getCps(final String subtaskId) {
		Jedis jedis = JedisFactory.getInstance();
		try {
			return new HashSet<String>(jedis.smembers(CPS_KEY + subtaskId)) {
				private static final long serialVersionUID = 1L;

				@Override
				public void clear() {
					super.clear();
					Jedis jedis = JedisFactory.getInstance();
					try {
						jedis.del(CPS_KEY + subtaskId);
					} finally {
						jedis.close();
					}
				}
			};
		} finally {
			jedis.close();
		}
	}
}
