/*
 * Endless worker that pops batch messages from FEE:SAFE:U2 and rebuilds the signed text from the
 * batch's orders and the user certificate. It asks the encryption machine to verify that text.
 * When the result list is non-empty, it sets the batch status to "07" and pushes the same message
 * onto FEE:SAFE:M2MAC1. A message with a null or empty result is consumed and not pushed anywhere.
 * The whole loop runs inside a single runWithJedis call on one Jedis.
 */
package com.tl.easb.crtl.safeCtrl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tl.easb.crtl.safeCtrl.enc.EncryptionMachine;
import com.tl.easb.crtl.safeCtrl.model.SafeCtrlInfo;
import com.tl.easb.crtl.safeCtrl.model.SafeCtrlSign;
import com.tl.easb.utils.template.RedisOperation;

import java.util.List;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class U2Proving {
	static final Logger log = Logger.getLogger(U2Proving.class);
    public void u2Proving() {
    	RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
    		public void doWithJedis(Jedis jedis) {
    			for (;;) {
        			//取redis数据
            		String josnStr = jedis.lpop(SafeRelevant.FEESAFEU2);
            		if(josnStr==null){
        				try {
            				// Polls every 10 seconds while the list is empty; an interrupt is
            				// printed and the loop keeps running.
            				Thread.sleep(10000);
            			} catch (InterruptedException e) {
            				e.printStackTrace();
            			}
        				continue;
            		}
            		SafeCtrlSign ctrlSign = JSON.parseObject(josnStr,SafeCtrlSign.class);
        			List<SafeCtrlInfo> infoList = ctrlSign.getInfoList();
        			//判断消息格式如果有问题直接continue;;
        			if(infoList == null || infoList.isEmpty()){
        				// The message is already popped, so one without orders is dropped, not
        				// retried.
        				continue;
        			}
        			// Each order becomes CR_ID|CP_NO|ORG_NO|CONS_NO|METER_ID|MAC|M2, and orders
        			// are joined with '$'.
        			StringBuffer sb = new StringBuffer();
        			/**
					 * 前置签名顺序：
					 * CR_ID|CP_NO|ORG_NO|CONS_NO|METER_ID|MAC|M2
					 */
        			for (int i = 0; i < infoList.size(); i++) {
        				SafeCtrlInfo info = infoList.get(i);
        				sb.append(info.getCR_ID());
        				sb.append("|");
        				sb.append(info.getCP_NO());
        				sb.append("|");
        				sb.append(info.getORG_NO());
        				sb.append("|");
        				sb.append(info.getCONS_NO());
        				sb.append("|");
        				sb.append(info.getMETER_ID());
        				sb.append("|");
        				sb.append(info.getMAC());
        				sb.append("|");
        				sb.append(info.getM2());
        				sb.append("$");
					}
        			// Strips the trailing '$'.
        			String putDataTask = sb.substring(0, sb.length()-1);
        			// Example: orders A and B give "A-fields$B-fields|CERT2", so the certificate
        			// is both the verification key argument and the final field of the data.
        			putDataTask = putDataTask +"|"+ctrlSign.getUSER_CERT2();
        			List<Object> resList = EncryptionMachine.getInstance().Sjj_VerifySign(ctrlSign.getSock(),
        					ctrlSign.getUSER_CERT2(), putDataTask);
        			if(resList!=null && resList.size()>0){
        				SafeRelevant.updateSignStatus("07", ctrlSign.getCR_BATCH_NO(), ctrlSign.getSHARD_NO());
        				jedis.rpush(SafeRelevant.FEESAFEM2MAC1, JSONObject.toJSONString(ctrlSign));
        			}
				} 
    		}
    	});
    }
}
