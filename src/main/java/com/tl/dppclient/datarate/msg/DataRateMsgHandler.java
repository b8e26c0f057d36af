/*
 * Loads daily SIM traffic figures from a staging table into the permanent table when a trigger
 * arrives over Redis pub/sub. startThread gives one task to a static single-thread executor, and
 * that task opens a Jedis connection and blocks in subscribe, passing each message on the topic to
 * DataRateStatListener. main publishes the trigger by hand.
 */
package com.tl.dppclient.datarate.msg;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.dpp.base.redis.JedisFactory;
import com.tl.easb.task.thread.TaskThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class DataRateMsgHandler {

	private static Logger log = Logger.getLogger(DataRateMsgHandler.class);
	
	static String topic = "topic.datarate.resultMsg";
	
	/**
	 * With only one worker thread, a task blocked in subscribe holds it, so any later startThread
	 * task waits in the queue.
	 */
	private static ExecutorService singleThreadExecutor = null;
	
	static{
		//单线程线程池
		singleThreadExecutor = Executors.newSingleThreadExecutor(new TaskThreadPool("DataRateThreadPool"));
	}
	
	static class DataRateStatListener extends JedisPubSub{

		@Override
		public void onMessage(String channel, String message) {
			
			log.info(channel + "=" + message);
			
			// Only the exact text Y starts the load. Staging rows are joined to the terminal and
			// SIM tables on area code and terminal address, so rows with no matching terminal are
			// not copied, and DATE_FLOW is parsed as year/month/day.
			if(message.equals("Y")){
				String sql = "INSERT INTO S_SIM_FLOW (SELECT T3.SIM_NO, T1.AREA_CODE, T1.TERMINAL_ADDR,str_to_date(T1.DATE_FLOW,'%Y/%m/%d'),T1.DAY_FLOW FROM S_SIM_FLOW_TEMP T1, R_TMNL_RUN T2, D_SIM T3 WHERE T1.AREA_CODE = T2.AREA_CODE AND T1.TERMINAL_ADDR = T2.TERMINAL_ADDR AND T2.TERMINAL_ID = T3.TERMINAL_ID)";
				int ret = DBUtils.executeUpdate(sql, null);
				log.info("入库成功：" + ret);
				// The staging table is emptied only when the insert wrote at least one row.
				if(ret > 0){
					DBUtils.executeUpdate("truncate table S_SIM_FLOW_TEMP", null);
				}
				log.info("表S_SIM_FLOW_TEMP数据已清理！");
			}
		}

		@Override
		public void onPMessage(String pattern, String channel, String message) {
			
		}

		@Override
		public void onPSubscribe(String pattern, int subscribedChannels) {
			
		}

		@Override
		public void onPUnsubscribe(String pattern, int subscribedChannels) {
			
		}

		@Override
		public void onSubscribe(String channel, int subscribedChannels) {
			
		}

		@Override
		public void onUnsubscribe(String channel, int subscribedChannels) {
			
		}
		
	}
	
	public static void startThread(){
		
		//流量信息入库监听线程
		singleThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Jedis jedis = JedisFactory.getInstance();
				try{
					//阻塞式的
					jedis.subscribe(new DataRateStatListener(), topic);
				}finally{
					if(jedis != null){
						jedis.disconnect();
					}
				}
				// Runs only after subscribe returns and the connection is closed.
				log.info("已启动监听流量信息入库缓存！");
			}
		});
	}
	
	public static void main(String[] args) {
		Jedis jedis = JedisFactory.getInstance();
		try{
			jedis.publish(topic, "Y");
		}finally{
			if(jedis != null){
				jedis.disconnect();
			}
		}
	}
}
