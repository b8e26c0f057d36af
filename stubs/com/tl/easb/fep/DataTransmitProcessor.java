package com.tl.easb.fep;

import com.tl.easb.utils.template.RedisOperation;

import java.util.List;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the front-end processor's reply side: hands on the answer of a terminal to a call
 * sent by CallMessageUtils.sendInService, found by the token that call returned.
 */
public class DataTransmitProcessor {

	/** Waits up to timeout seconds for the answer: null when none came. */
	public static RxMessage recieve(final String token, final int timeout) {
		List<byte[]> reply = RedisOperation.runWithJedis(new RedisOperation.ActionWithRet<List<byte[]>>() {
			public List<byte[]> doWithJedis(Jedis jedis) {
				return jedis.blpop(timeout, (CallMessageUtils.RX_KEY + token).getBytes());
			}
		});
		if (reply == null || reply.isEmpty()) {
			return null;
		}
		RxMessage msg = new RxMessage();
		msg.getMsgs().add(new UserMessage(reply.get(1)));
		return msg;
	}
}
