/*
 * Runs the final verification. It takes batches from FEE:SAFE:M2MAC1, initialises control on the
 * encryption machine for the batch's socket handle, then checks each order's fields, MAC and M2
 * together with the user certificate. Orders that pass are kept, the batch status becomes 08 and
 * the batch is pushed to FEE:SAFE:WAIT. Unlike the earlier stages, no per-order check result is
 * written here.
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
 * 最终验签回写
 *
 */
public class MacM2Proving {
	static final Logger log = Logger.getLogger(MacM2Proving.class);

	/**
	 * 待验线程
	 */
	public void macM2Proving() {

		RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
			@Override
			public void doWithJedis(Jedis jedis) {

				while (true) {
					String josnStr = jedis.lpop("FEE:SAFE:M2MAC1");
					if (josnStr == null) {
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					SafeCtrlSign ctrlSign = JSON.parseObject(josnStr, SafeCtrlSign.class);

					// 加密机初始化控制
					List<Object> resList1 = EncryptionMachine.getInstance().Sjj_GenInitControl(ctrlSign.getSock(), 1);

					// On a failed initialisation, the else branch puts the unchanged JSON back at
					// the tail, so any batches queued behind it are handled first.
					if (resList1 != null && resList1.size() > 0) {
						List<SafeCtrlInfo> ctrlInfo = ctrlSign.getInfoList();
						List<SafeCtrlInfo> ctrlProvingList = new ArrayList<SafeCtrlInfo>();

						// This is reached only after initialisation succeeded, and a batch with a
						// null order list is then dropped without being requeued.
						if (ctrlInfo == null) {
							continue;
						}

						// 根据收发返回结果操作
						for (int i = 0; i < ctrlInfo.size(); i++) {

							SafeCtrlInfo info = ctrlInfo.get(i);

							// Seven fields this time: the six used by Mac1Proving and M2Proving
							// plus the M2 stored by M2Proving.
							StringBuffer putDataTask = new StringBuffer();
							putDataTask.append(info.getCR_ID()).append("|");
							putDataTask.append(info.getCP_NO()).append("|");
							putDataTask.append(info.getORG_NO()).append("|");
							putDataTask.append(info.getCONS_NO()).append("|");
							putDataTask.append(info.getMETER_ID()).append("|");
							putDataTask.append(info.getMAC()).append("|");
							putDataTask.append(info.getM2());

							List<Object> resList = EncryptionMachine.getInstance().Sjj_VerSignAndMac(ctrlSign.getSock(), putDataTask.toString(), ctrlSign.getUSER_CERT());
							if (resList != null && resList.size() > 0) {
								ctrlProvingList.add(info);
							}
						}
						SafeRelevant.updateSignStatus("08", ctrlSign.getCR_BATCH_NO(), ctrlSign.getSHARD_NO());
						ctrlSign.setInfoList(ctrlProvingList);
						
						// The batch is pushed even if every order failed, in which case it carries
						// an empty list.
						jedis.rpush("FEE:SAFE:WAIT", JSONObject.toJSONString(ctrlSign));
					} else {
						// The machine did not initialise: the batch goes back on the queue for a
						// later pass.
						jedis.rpush("FEE:SAFE:M2MAC1", josnStr);
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
}
