/*
 * Creates the M2 signature for each order of a batch taken from FEE:SAFE:M2, the list Mac1Proving
 * fills. Each order's fields are joined and sent to the encryption machine on the socket handle
 * the batch carries. A signed order gets its M2 and M2_CHECK 00 stored both on the object and
 * through SafeRelevant, while a failed one only gets M2_CHECK 01. Batches that keep at least one
 * order are pushed to the list named by SafeRelevant.FEESAFEU2.
 */
package com.tl.easb.crtl.safeCtrl;

import com.alibaba.fastjson.JSON;
import com.tl.easb.crtl.safeCtrl.enc.EncryptionMachine;
import com.tl.easb.crtl.safeCtrl.model.SafeCtrlInfo;
import com.tl.easb.crtl.safeCtrl.model.SafeCtrlSign;
import com.tl.easb.utils.template.RedisOperation;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

/**
 * M2生成（签名）
 *
 */
public class M2Proving {
	static final Logger log = Logger.getLogger(M2Proving.class);

	/**
	 * 证明线程
	 */
	public void m2Proving() {

		RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
			@Override
			public void doWithJedis(Jedis jedis) {

				while (true) {
					String josnStr = jedis.lpop("FEE:SAFE:M2");
					if (josnStr == null) {
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					SafeCtrlSign ctrlSign = JSON.parseObject(josnStr, SafeCtrlSign.class);
					List<SafeCtrlInfo> infoList = ctrlSign.getInfoList();
					List<SafeCtrlInfo> ctrlProvingList = new ArrayList<SafeCtrlInfo>();

					// A batch with a null order list is dropped without any status change.
					if (infoList == null) {
						continue;
					}

					// 根据返回结果操作
					for (int i = 0; i < infoList.size(); i++) {

						SafeCtrlInfo info = infoList.get(i);

						// The payload is six fields joined by a bar (CR_ID, CP_NO, ORG_NO,
						// CONS_NO, METER_ID, MAC), for example 1|2|3|4|5|AB, and StringBuffer
						// writes a null field as the text null.
						StringBuffer putDataTask = new StringBuffer();
						putDataTask.append(info.getCR_ID()).append("|");
						putDataTask.append(info.getCP_NO()).append("|");
						putDataTask.append(info.getORG_NO()).append("|");
						putDataTask.append(info.getCONS_NO()).append("|");
						putDataTask.append(info.getMETER_ID()).append("|");
						putDataTask.append(info.getMAC());

						// 签名 生成M2
						List<Object> resList = EncryptionMachine.getInstance().Sjj_SignData(ctrlSign.getSock(), putDataTask.toString());
						if (resList != null && resList.size() > 0) {
							// 签名成功
							String m2 = "";
							// Every pass reads element 0, so m2 ends up as the text of the first
							// result element whatever the list length.
							for (int j = 0; j < resList.size(); j++) {
								m2 = resList.get(0).toString();
							}

							// 保存M2 更新对照结果
							info.setM2(m2);
							info.setM2_CHECK("00");
							ctrlProvingList.add(info);
							SafeRelevant.updateInfoProvingStatus("M2", m2, info.getCR_ID(), info.getSHARD_NO());
							SafeRelevant.updateInfoProvingStatus("M2_CHECK", "00", info.getCR_ID(), info.getSHARD_NO());
						}else {
							SafeRelevant.updateInfoProvingStatus("M2_CHECK", "01", info.getCR_ID(), info.getSHARD_NO());
						}
						
						// This runs once per order, so status 05 is written as many times as the
						// batch has orders, and not at all for an empty list.
						SafeRelevant.updateSignStatus("05", ctrlSign.getCR_BATCH_NO(), ctrlSign.getSHARD_NO());
					}
					ctrlSign.setInfoList(ctrlProvingList);
					// A batch with no order left goes no further.
					if (!ctrlProvingList.isEmpty()) {
						jedis.rpush(SafeRelevant.FEESAFEU2, JSON.toJSONString(ctrlSign));
					}
				}
			}
		});
	}
}
