/*
 * Verifies the MAC of each order in batches taken from FEE:SAFE:MAC1, the list ContrastCtrl fills,
 * using the socket handle stored in the batch. Each order's result is recorded through
 * SafeRelevant as MAC_CHECK 00 or 01. The batch status then becomes 04, and the batch moves on to
 * FEE:SAFE:M2 holding only the verified orders.
 */
package com.tl.easb.crtl.safeCtrl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tl.easb.crtl.safeCtrl.enc.EncryptionMachine;
import com.tl.easb.crtl.safeCtrl.model.SafeCtrlInfo;
import com.tl.easb.crtl.safeCtrl.model.SafeCtrlSign;
import com.tl.easb.utils.template.RedisOperation;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

/**
 * Mac1证明（验签）
 *
 */
public class Mac1Proving {
	static final Logger log = Logger.getLogger(Mac1Proving.class);

	/**
	 * 证明线程
	 */
	public void mac1Proving() {

		RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
			@Override
			public void doWithJedis(Jedis jedis) {

				while (true) {
					String josnStr = jedis.lpop("FEE:SAFE:MAC1");
					if (josnStr == null) {
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					SafeCtrlSign ctrlSign = JSON.parseObject(josnStr, SafeCtrlSign.class);
					List<SafeCtrlInfo> ctrlInfo = ctrlSign.getInfoList();

					List<SafeCtrlInfo> ctrlProvingList = new ArrayList<SafeCtrlInfo>();

					// A null order list drops the batch before any status is written.
					if (ctrlInfo == null) {
						continue;
					}

					// 根据收发返回结果操作
					for (int i = 0; i < ctrlInfo.size(); i++) {

						SafeCtrlInfo info = ctrlInfo.get(i);

						// This is the same six-field bar-separated payload that M2Proving signs
						// later, so both stages send the machine the same text for an order.
						StringBuffer putDataTask = new StringBuffer();
						putDataTask.append(info.getCR_ID()).append("|");
						putDataTask.append(info.getCP_NO()).append("|");
						putDataTask.append(info.getORG_NO()).append("|");
						putDataTask.append(info.getCONS_NO()).append("|");
						putDataTask.append(info.getMETER_ID()).append("|");
						putDataTask.append(info.getMAC());

						List<Object> resList = EncryptionMachine.getInstance().Sjj_VerifyMac(ctrlSign.getSock(), putDataTask.toString());
						if (resList != null && resList.size() > 0) {
							ctrlProvingList.add(info);
							info.setMAC_CHECK("00");
							SafeRelevant.updateInfoProvingStatus("MAC_CHECK", "00", info.getCR_ID(), info.getSHARD_NO());
						}else {
							SafeRelevant.updateInfoProvingStatus("MAC_CHECK", "01", info.getCR_ID(), info.getSHARD_NO());
						}
					}
					// Status 04 is written once per batch after the loop, and unlike in M2Proving
					// the batch is pushed on even when no order passed.
					SafeRelevant.updateSignStatus("04", ctrlSign.getCR_BATCH_NO(), ctrlSign.getSHARD_NO());
					ctrlSign.setInfoList(ctrlProvingList);
					jedis.rpush("FEE:SAFE:M2", JSONObject.toJSONString(ctrlSign));
				}
			}
		});
	}
}
