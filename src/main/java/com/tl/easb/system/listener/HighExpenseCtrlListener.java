/*
 * onInit calls the high cost control executor's static thread starter once and logs the result.
 * onDestory is empty and does not stop that thread.
 */
package com.tl.easb.system.listener;

import com.tl.easb.crtl.highCrtl.exec.HighCostCtrlExec;

import javax.servlet.ServletContextEvent;

import org.apache.log4j.Logger;

/*
 * 启动高压费控守护线程
 * */
public class HighExpenseCtrlListener extends AbstractSystemListener {
	private static Logger log = Logger.getLogger(HighExpenseCtrlListener.class);

	@Override
	public void onInit(ServletContextEvent event) {
		HighCostCtrlExec.startThread();
		log.info("启动高压费控守护线程完毕！");
	}

	@Override
	public void onDestory(ServletContextEvent event) {

	}
}
