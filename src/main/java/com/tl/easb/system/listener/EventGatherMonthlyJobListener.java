/*
 * onInit starts the monthly event gathering executor's thread through its static starter. The
 * destroy hook is empty and stops nothing.
 */
package com.tl.easb.system.listener;

import com.tl.easb.eventgather.EventGatherMonthlyExec;

import javax.servlet.ServletContextEvent;

public class EventGatherMonthlyJobListener extends AbstractSystemListener {

    public void onInit(ServletContextEvent sce) {
        EventGatherMonthlyExec.startThread();
    }

    public void onDestory(ServletContextEvent sce) {

    }

}
