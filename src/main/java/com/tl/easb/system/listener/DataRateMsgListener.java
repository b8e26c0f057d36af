/*
 * When onInit receives the servlet context event, it starts the data rate message handler's thread
 * and logs completion. onDestory is empty, so nothing here stops that thread.
 */
package com.tl.easb.system.listener;

import com.tl.dppclient.datarate.msg.DataRateMsgHandler;

import javax.servlet.ServletContextEvent;

import org.apache.log4j.Logger;

public class DataRateMsgListener extends AbstractSystemListener {
	private static Logger log = Logger.getLogger(DataRateMsgListener.class);

	@Override
	public void onInit(ServletContextEvent event) {
		DataRateMsgHandler.startThread();
		log.info("启动流量信息入库守护线程完毕！");
	}

	@Override
	public void onDestory(ServletContextEvent event) {
		
	}

}
