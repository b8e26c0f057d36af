/*
 * Tests monitor messages against a live Redis server reached through JedisFactory. The first test
 * subscribes to a channel on a background thread, processes a monitor object, and expects two
 * published messages: a start message with the flag true and the terminal id, then an end message
 * with the flag false. The second test seeds the notify queue, starts MsgMonitorThread with
 * standard output captured, and expects exactly one entry to be printed and removed.
 */
package com.tl.easb.monitormsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ls.athena.core.MessageContext;
import com.tl.dpp.base.redis.JedisFactory;
import com.tl.eas.dataprocess.monitor.beans.RTmnlMonitorObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class MonitorMessageTest {

	@Test
	public void monitorObjectIsPublishedAtItsStartAndAtItsEnd() throws Exception {
		final List<String> published = new ArrayList<String>();
		final JedisPubSub subscriber = new JedisPubSub() {
			@Override
			public void onMessage(String channel, String message) {
				published.add(message);
				// Leaving the channel after the second message makes subscribe() return, so the
				// listening thread ends and join() below does not wait out its timeout.
				if (published.size() == 2) {
					unsubscribe();
				}
			}
		};
		Thread listening = new Thread() {
			@Override
			public void run() {
				JedisFactory.getInstance().subscribe(subscriber, "MONITOR_MESSAGE_TOPIC");
			}
		};
		listening.start();
		// Waits up to 200 × 20 ms = 4 s for the subscription to become active. Redis pub/sub keeps
		// nothing for late subscribers, so a message published before this point would be lost.
		for (int i = 0; i < 200 && !subscriber.isSubscribed(); i++) {
			Thread.sleep(20);
		}
		RTmnlMonitorObject monitor = new RTmnlMonitorObject();
		monitor.setTerminalId("I12-T1");
		// Start is 2 s ahead and end is 5 s ahead, so both messages should arrive within join's 10
		// s limit.
		monitor.setStartTime(new Date(System.currentTimeMillis() + 2000));
		monitor.setEndTime(new Date(System.currentTimeMillis() + 5000));

		// A context whose payload is not an RTmnlMonitorObject makes process return false.
		assertFalse(new MonitorMessageProcessor().process(new MessageContext("not a monitor object")));
		assertTrue(new MonitorMessageProcessor().process(new MessageContext(monitor)));
		// If fewer than two messages arrive, the thread stays subscribed past the 10 s limit and
		// the size assertion below fails.
		listening.join(10000);

		assertEquals(2, published.size());
		assertTrue(published.get(0).contains("\"beginEndFlag\":true") && published.get(0).contains("I12-T1"));
		assertTrue(published.get(1).contains("\"beginEndFlag\":false"));
	}

	@Test
	public void notifyThreadTakesOneEntry() throws Exception {
		Jedis jedis = JedisFactory.getInstance();
		jedis.del(MsgMonitorThread.MONITOR_MESSAGE_NOTIFY_QUEUE);
		// lpush adds the values in order, so the list reads [second, first]. The assertions below
		// expect the thread to take "first", the older entry at the tail.
		jedis.lpush(MsgMonitorThread.MONITOR_MESSAGE_NOTIFY_QUEUE, "first", "second");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			MsgMonitorThread.startThread();
			// Polls up to 100 × 50 ms until one entry is left. The extra 300 ms gives the thread
			// time to take a second entry, which the final assertion would catch.
			for (int i = 0; i < 100 && jedis.llen(MsgMonitorThread.MONITOR_MESSAGE_NOTIFY_QUEUE) > 1; i++) {
				Thread.sleep(50);
			}
			Thread.sleep(300);
		} finally {
			// Restored in finally so a failure does not leave System.out redirected for later
			// tests.
			System.setOut(console);
		}
		assertTrue(printed.toString().contains(MsgMonitorThread.MONITOR_MESSAGE_NOTIFY_QUEUE + System.lineSeparator() + "first"));
		assertEquals("[second]", jedis.lrange(MsgMonitorThread.MONITOR_MESSAGE_NOTIFY_QUEUE, 0, -1).toString());
		jedis.del(MsgMonitorThread.MONITOR_MESSAGE_NOTIFY_QUEUE);
	}
}
