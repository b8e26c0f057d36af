/*
 * Small manual check of Timer and of the monitor topic: main schedules two printing tasks on a
 * Timer, then subscribes to the topic on a local Redis and prints every callback it receives. Each
 * task prints the text it was built with.
 */
package com.tl.easb.monitormsg;

import java.util.Timer;
import java.util.TimerTask;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class TestTimer extends TimerTask {
	private String text;

	public TestTimer(String text) {
		this.text = text;
	}

	public static void main(String[] args) {

		Timer timer = new Timer();
		// Delays are in milliseconds, so "aaa" prints after one second and "bbb" after two; the
		// Timer thread is not a daemon, so it keeps the JVM alive after both tasks run.
		timer.schedule(new TestTimer("aaa"), 1000);
		timer.schedule(new TestTimer("bbb"), 2000);

		JedisPubSub jedisPubSub = new JedisPubSub() {
			@Override
			public void onUnsubscribe(String channel, int subscribedChannels) {
				System.out.println("onUnsubscribe: channel[" + channel + "], " + "subscribedChannels[" + subscribedChannels + "]");
			}

			@Override
			public void onSubscribe(String channel, int subscribedChannels) {
				System.out.println("onSubscribe: channel[" + channel + "]," + "subscribedChannels[" + subscribedChannels + "]");
			}

			@Override
			public void onPUnsubscribe(String pattern, int subscribedChannels) {
				System.out.println("onPUnsubscribe: pattern[" + pattern + "]," + "subscribedChannels[" + subscribedChannels + "]");
			}

			@Override
			public void onPSubscribe(String pattern, int subscribedChannels) {
				System.out.println("onPSubscribe: pattern[" + pattern + "], " + "subscribedChannels[" + subscribedChannels + "]");
			}

			@Override
			public void onPMessage(String pattern, String channel, String message) {
				System.out.println("onPMessage: " + "channel[" + channel + "], message[" + message + "]");
			}

			@Override
			public void onMessage(String channel, String message) {
				System.out.println("onMessage: " + "channel[" + channel + "], message[" + message + "]");
				try {
					System.out.println(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		Jedis jedis = new Jedis("127.0.0.1", 6379);
		// subscribe blocks this thread for as long as the subscription lasts, so main does not
		// return while listening.
		jedis.subscribe(jedisPubSub, "MONITOR_MESSAGE_TOPIC");
	}

	@Override
	public void run() {
		System.out.println(text);
	}

}
