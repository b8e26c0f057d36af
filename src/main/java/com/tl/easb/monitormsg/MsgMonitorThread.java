/*
 * Starts a configured number of named threads that each take one item off a Redis list and print
 * it. Each thread hands a single action to RedisOperation.runWithJedis; the action blocks on the
 * notify queue and returns quietly when nothing arrives in time.
 */
package com.tl.easb.monitormsg;

import com.tl.easb.task.param.ParamConstants;
import com.tl.easb.utils.template.RedisOperation;

import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.util.SafeEncoder;

public class MsgMonitorThread {
	private static int msgMonitorThreadPoolSize = ParamConstants.MSG_MONITOR_THREAD_SIZE;

	public static final String MONITOR_MESSAGE_NOTIFY_QUEUE = "MONITOR_MESSAGE_NOTIFY";
	public static final String redisInstanceId = "default";

	public static void startThread() {
		for (int i = 0; i < msgMonitorThreadPoolSize; i++) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
						@Override
						public void doWithJedis(Jedis jedis) {
							// BRPOP waits up to 300 seconds; on success the list holds the queue
							// name and then the popped value, so both get printed.
							List<byte[]> l = jedis.brpop(300, MONITOR_MESSAGE_NOTIFY_QUEUE.getBytes());

							if (l != null) {
								for (byte[] b : l) {
									System.out.println(SafeEncoder.encode(b));
								}
							} else {
								return;
							}
						}
					});
				}
			}, "MsgMonitorThreadPool-" + i).start();
		}
	}
}
