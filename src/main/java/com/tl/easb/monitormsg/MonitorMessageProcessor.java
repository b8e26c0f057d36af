package com.tl.easb.monitormsg;

import com.alibaba.fastjson.JSON;
import com.ls.athena.core.MessageContext;
import com.ls.athena.core.basic.UnsettledMessageProcessor;
import com.tl.eas.dataprocess.monitor.beans.RTmnlMonitorObject;
import com.tl.easb.utils.template.RedisOperation;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

/**
 * Handles only RTmnlMonitorObject content and returns false for anything else.
 */
public class MonitorMessageProcessor extends UnsettledMessageProcessor {
	private static Logger log = Logger.getLogger(MonitorMessageProcessor.class);
	private String threadName = "MONITOR-MESSAGE-TIMER";
	private String redisTopicName = "MONITOR_MESSAGE_TOPIC";

	@Override
	protected boolean doCanProcess(MessageContext context) throws Exception {
		Object obj = context.getContent();
		if (obj instanceof RTmnlMonitorObject) {
			RTmnlMonitorObject monitorObject = (RTmnlMonitorObject) obj;
			Date startTime = monitorObject.getStartTime();
			Date endTime = monitorObject.getEndTime();
			log.info("Got monitor message,terminalId is [" + monitorObject.getTerminalId() + "],and start time is [" + startTime + "],end time is [" + endTime + "]");

			// Each message gets its own Timer, and so its own thread. The start and end publishes
			// both run on that thread, in time order; the end publish then cancels the timer.
			Timer timer = new Timer(threadName);
			monitorObject.setBeginEndFlag(true);
			// If the start time has already passed, Timer runs the task at once. A null time
			// throws, the timer is cancelled and the message is not handled.
			try {
				timer.schedule(new PubTopic(monitorObject, null), startTime);
				Thread.sleep(1000l);
				monitorObject.setBeginEndFlag(false);
				timer.schedule(new PubTopic(monitorObject, timer), endTime);
			} catch (Exception e) {
				timer.cancel();
				throw e;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Publishes the object as JSON on the Redis topic. It keeps the JSON made when it is
	 * scheduled, so the begin/end flag it sends is the one set at scheduling time. Given a timer,
	 * it cancels that timer once it has published.
	 */
	class PubTopic extends TimerTask {
		String monitorJson;
		Timer timer;

		public PubTopic(RTmnlMonitorObject monitorObject, Timer timer) {
			this.monitorJson = JSON.toJSON(monitorObject).toString();
			this.timer = timer;
		}

		@Override
		public void run() {
			RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
				@Override
				public void doWithJedis(Jedis jedis) {
					jedis.publish(redisTopicName, monitorJson);
				}
			});
			if (timer != null) {
				timer.cancel();
			}

		}
	}

}
