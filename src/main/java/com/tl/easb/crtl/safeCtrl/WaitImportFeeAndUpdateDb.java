/*
 * Endless worker that pops messages from FEE:SAFE:WAIT, copies each listed order from
 * BR_WS_RCA_CTRLINFO into BR_RCA_CTRLINFO, and then sets the batch status to "09". A null order
 * list is dropped, while an empty list still closes the batch with no copies.
 */
package com.tl.easb.crtl.safeCtrl;

import com.alibaba.fastjson.JSON;
import com.tl.easb.crtl.safeCtrl.model.SafeCtrlInfo;
import com.tl.easb.crtl.safeCtrl.model.SafeCtrlSign;
import com.tl.easb.utils.template.RedisOperation;

import java.util.List;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class WaitImportFeeAndUpdateDb {
	static final Logger log = Logger.getLogger(WaitImportFeeAndUpdateDb.class);
    public void waitImportFeeAndUpdateDb() {
    	RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
    		public void doWithJedis(Jedis jedis) {
    			for (;;) {
        			//取redis数据
            		String josnStr = jedis.lpop(SafeRelevant.FEESAFEWAIT);
            		if(josnStr==null){
        				try {
            				Thread.sleep(10000);
            			} catch (InterruptedException e) {
            				e.printStackTrace();
            			}
        				continue;
            		}
            		SafeCtrlSign ctrlSign = JSON.parseObject(josnStr,SafeCtrlSign.class);
        			List<SafeCtrlInfo> infoList = ctrlSign.getInfoList();
        			//判断消息格式如果有问题直接continue;;
        			if(infoList == null){
        				continue;
        			}
        			for (int i = 0; i < infoList.size(); i++) {
        				//插入详细表
        				SafeCtrlInfo info = infoList.get(i);
        				// Each order's own SHARD_NO is used for the copy, while the status update
        				// uses the batch message's shard. Copy failures are only logged inside
        				// insertBrCtrlInfo, so the batch is still set to "09".
        				SafeRelevant.insertBrCtrlInfo(info.getCR_ID(), info.getSHARD_NO());
					}
        			//关闭批次
        			SafeRelevant.updateSignStatus("09", ctrlSign.getCR_BATCH_NO(), ctrlSign.getSHARD_NO());
				} 
    		}
    	});
    }

}
