/*
 * Runs the contrast step of the safe-control chain. It drains batches from the Redis list
 * FEE:SAFE:CONTRAST, checks each order through SafeRelevant and records the result, then forwards
 * the batch to FEE:SAFE:MAC1 with only the orders whose check returned 00. The loop never exits
 * and holds one Jedis connection throughout.
 */
package com.tl.easb.crtl.safeCtrl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tl.easb.crtl.safeCtrl.model.SafeCtrlInfo;
import com.tl.easb.crtl.safeCtrl.model.SafeCtrlSign;
import com.tl.easb.utils.template.RedisOperation;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

/**
 * 对照费控流程
 *
 */
public class ContrastCtrl {
	static final Logger log = Logger.getLogger(ContrastCtrl.class);

	/**
	 * 对照费控线程
	 */
	public void contrastCtrl() {

		RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
			@Override
			public void doWithJedis(Jedis jedis) {
				while (true) {
					// lpop returns null on an empty list, so the thread sleeps ten seconds and
					// polls again rather than blocking.
					String josnStr = jedis.lpop("FEE:SAFE:CONTRAST");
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
					// A batch without an order list is dropped: it is not pushed on and its status
					// is left unchanged.
					if (infoList == null) {
						continue;
					}

					List<SafeCtrlInfo> contrastInfoList = new ArrayList<SafeCtrlInfo>();

					for (int i = 0; i < infoList.size(); i++) {

						SafeCtrlInfo info = infoList.get(i);
						String status = SafeRelevant.contrastTable(ctrlSign.getCR_BATCH_NO(), info.getCR_ID(), info.getSHARD_NO());
						// The check result is written for every order, passing or not, before the
						// filter below.
						SafeRelevant.updateInfoProvingStatus("CHECK_STATUS", status, info.getCR_ID(), info.getSHARD_NO());
						if (status.equals("00")) {
							info.setCHECK_STATUS("00");
							contrastInfoList.add(info);
						}
					}
					ctrlSign.setInfoList(contrastInfoList);
					// Status 03 is set and the batch forwarded even when no order passed, and in
					// that case it goes on with an empty list.
					SafeRelevant.updateSignStatus("03", ctrlSign.getCR_BATCH_NO(), ctrlSign.getSHARD_NO());
					jedis.rpush("FEE:SAFE:MAC1", JSONObject.toJSONString(ctrlSign));
				}
			}
		});
	}
}
