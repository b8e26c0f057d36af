/*
 * Starts three named worker threads: one runs ManualSearchAndImportFeeGroup.searchAndImport, one
 * GetTmnlFromFeeManualGroup.getTmnlFromFeeGroup, and one ManualRecieveStatus.recieveStatus. Each
 * thread is passed to ThreadUtils.addShutdownHook before it starts. Each call to startThread
 * creates and starts a new set of three threads.
 */
package com.tl.easb.crtl.manualCostControl.exec;

import com.tl.easb.crtl.manualCostControl.GetTmnlFromFeeManualGroup;
import com.tl.easb.crtl.manualCostControl.ManualRecieveStatus;
import com.tl.easb.crtl.manualCostControl.ManualSearchAndImportFeeGroup;
import com.tl.easb.utils.ThreadUtils;

import org.apache.log4j.Logger;

/**
 * 启动手动费控的导入、下发和状态接收线程
 */
public class ManualCostCtrlThreadExec {

	static Logger log = Logger.getLogger(ManualCostCtrlThreadExec.class);

    /**
     * Threads start one after another but then run at the same time, with no waiting or ordering
     * between them.
     */
    public static void startThread(){
        Thread thread1 = new Thread(new Runnable(){

            @Override
            public void run() {			
                new ManualSearchAndImportFeeGroup().searchAndImport();
            }        
        }, "FEE:IMPORT_Manual_GROUP_THREAD");
        
        ThreadUtils.addShutdownHook(thread1);
        thread1.start();
        
        Thread thread2 = new Thread(new Runnable(){

            @Override
            public void run() {			
            	new GetTmnlFromFeeManualGroup().getTmnlFromFeeGroup();

            }        
        },"FEE:GET_Manual_GROUP_THREAD");
        
        ThreadUtils.addShutdownHook(thread2);
        thread2.start();
        Thread thread3 = new Thread(new Runnable(){
            @Override
            public void run() {        
            	new ManualRecieveStatus().recieveStatus();
            }        
        },"FEE:RECIEVE_Manual_STATUS_THREAD");
        
        ThreadUtils.addShutdownHook(thread3);
        thread3.start();
    }
}
