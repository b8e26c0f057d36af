/*
 * When the servlet context event reaches onInit, it starts the info push thread and logs
 * completion. The destroy callback does nothing.
 */
package com.tl.easb.system.listener;

import com.tl.easb.infosend.exec.InfoPushThead;

import javax.servlet.ServletContextEvent;

import org.apache.log4j.Logger;

public class InfoPushListener extends AbstractSystemListener {
	private static Logger log = Logger.getLogger(InfoPushListener.class);

	@Override
	public void onInit(ServletContextEvent event) {
		InfoPushThead.startThread();
		log.info("启动信息推送管理守护线程完毕！");
	}

	@Override
	public void onDestory(ServletContextEvent event) {

	}

}
