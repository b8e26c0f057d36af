package com.tl.easb.fep;

import com.tl.easb.utils.template.RedisOperation;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the front-end processor's call interface and the terminals behind it. A terminal
 * is the Redis hash FEP:TMNL:{areaCode}_{tmnlAddr}: it is online unless its field "online" is
 * "0", and one without that hash is offline. Its field "{afn}_{fn}" holds, in hex, the data it
 * answers that call with. Each send a terminal accepts is appended to the Redis list
 * FEP:SENT:{areaCode}_{tmnlAddr}.
 */
public class CallMessageUtils {
	public static final String TMNL_KEY = "FEP:TMNL:";
	public static final String SENT_KEY = "FEP:SENT:";
	public static final String RX_KEY = "FEP:RX:";

	/** The online terminal's hash, or null when it is offline. */
	private static Map<String, String> terminal(final String areaCode, final String tmnlAddr) {
		Map<String, String> tmnl = RedisOperation.runWithJedis(new RedisOperation.ActionWithRet<Map<String, String>>() {
			public Map<String, String> doWithJedis(Jedis jedis) {
				return jedis.hgetAll(TMNL_KEY + areaCode + "_" + tmnlAddr);
			}
		});
		return tmnl.isEmpty() || "0".equals(tmnl.get("online")) ? null : tmnl;
	}

	/**
	 * Calls the terminal and waits for its answer: null when it is offline, no message when it
	 * holds no data for this call.
	 */
	public static RxMessage callInService(String areaCode, String tmnlAddr, int afn, int fn, byte[] param) {
		Map<String, String> tmnl = terminal(areaCode, tmnlAddr);
		if (tmnl == null) {
			return null;
		}
		RxMessage msg = new RxMessage();
		String hex = tmnl.get(afn + "_" + fn);
		if (hex != null) {
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			msg.getMsgs().add(new UserMessage(data));
		}
		return msg;
	}

	/**
	 * Sends a query for the records startIndex..endIndex of the given kind without waiting for
	 * the answer; an online terminal accepts it, which is recorded and counted in sendCount.
	 */
	public static boolean send(final String areaCode, final String tmnlAddr, final int objCode, final int startIndex,
			final int endIndex, final String source, AtomicInteger sendCount, boolean wait) {
		if (terminal(areaCode, tmnlAddr) == null) {
			return false;
		}
		RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
			public void doWithJedis(Jedis jedis) {
				jedis.rpush(SENT_KEY + areaCode + "_" + tmnlAddr, objCode + "," + startIndex + "," + endIndex + "," + source);
			}
		});
		sendCount.incrementAndGet();
		return true;
	}

	/**
	 * Sends a call without waiting for its answer: null when the terminal is offline, otherwise
	 * the token under which DataTransmitProcessor hands on the answer. The call is recorded as
	 * "{afn},{fn},{param}".
	 */
	public static String sendInService(final String areaCode, final String tmnlAddr, final int afn, final int fn,
			final byte[] param) {
		final RxMessage answer = callInService(areaCode, tmnlAddr, afn, fn, param);
		if (answer == null) {
			return null;
		}
		return RedisOperation.runWithJedis(new RedisOperation.ActionWithRet<String>() {
			public String doWithJedis(Jedis jedis) {
				String token = areaCode + "_" + tmnlAddr + "_" + jedis.incr("FEP:SEQ");
				jedis.rpush(SENT_KEY + areaCode + "_" + tmnlAddr, afn + "," + fn + "," + Arrays.toString(param));
				for (UserMessage msg : answer.getMsgs()) {
					jedis.rpush((RX_KEY + token).getBytes(), msg.getData());
				}
				return token;
			}
		});
	}
}
