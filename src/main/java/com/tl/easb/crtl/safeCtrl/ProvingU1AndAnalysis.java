/*
 * First stage of the safe-control chain: it takes batches from FEE:SAFE:SECURITY, connects to the
 * encryption machine and verifies the batch-level signature with the user certificate. A verified
 * batch gets status 02 and the socket handle, then goes to FEE:SAFE:CONTRAST for ContrastCtrl, and
 * the later stages reuse that handle from the batch. A batch is dropped with only a console
 * message if its connection fails twice or its check fails.
 */
package com.tl.easb.crtl.safeCtrl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tl.easb.crtl.safeCtrl.enc.EncryptionMachine;
import com.tl.easb.crtl.safeCtrl.model.SafeCtrlSign;
import com.tl.easb.utils.template.RedisOperation;

import java.util.List;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

/**
 * 从待执行中取出U1指令进行验证
 * 
 */
public class ProvingU1AndAnalysis {
	/**
	 * 安全设备ip
	 */
	public final static String DESIGNATED_IP = "203.0.113.2";
	/**
	 * 安全设备端口
	 */
	public final static int DESIGNATED_PORT = 6666;
	/**
	 * 安全设备超时时间
	 */
	public final static int DESIGNATED_TIMEOUT = 1 * 1000;

	/**
	 * 安全设备ip
	 */
	public final static String DESIGNATED_IP2 = "203.0.113.2";
	/**
	 * 安全设备端口
	 */
	public final static int DESIGNATED_POR2 = 6666;
	/**
	 * 安全设备超时时间
	 */
	public final static int DESIGNATED_TIMEOUT2 = 1 * 1000;

	static final Logger log = Logger.getLogger(ProvingU1AndAnalysis.class);

	/**
	 * 待验线程
	 */
	public void provingU1AndAnalysis() {

		RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
			@Override
			public void doWithJedis(Jedis jedis) {

				while (true) {
					String josnStr = jedis.lpop("FEE:SAFE:SECURITY");
					if (josnStr == null) {
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					SafeCtrlSign ctrlSign = JSON.parseObject(josnStr, SafeCtrlSign.class);

					// 加密机连接
					int sock = 1;
					// A new connection is opened for every batch taken from the list.
					List<Object> connRes = EncryptionMachine.getInstance().ConnectServer(DESIGNATED_IP, DESIGNATED_PORT, DESIGNATED_TIMEOUT);

					if (connRes != null && connRes.size() > 0) {
						// The first element of the connect result is the socket handle as text.
						// The initial sock value of 1 is never used, because every failure path
						// continues the loop.
						sock = Integer.valueOf((String) connRes.get(0));
					} else {
						// The single retry uses the same address, port and timeout as the first
						// attempt.
						List<Object> connRes2 = EncryptionMachine.getInstance().ConnectServer(DESIGNATED_IP, DESIGNATED_PORT, DESIGNATED_TIMEOUT);
						if (connRes2 != null && connRes2.size() > 0) {
							sock = Integer.valueOf((String) connRes2.get(0));
						} else {
							System.out.println("加密机链接失败");
							continue;
						}
					}

					// The batch payload is bar-separated in the order CR_BATCH_NO, SYS_USER_NO,
					// PLAN_EXEC_DATE, NUM, MEMO, APP_SIGN, for example B1|U1|D|3|M|S.
					StringBuffer putDataTask = new StringBuffer();
					putDataTask.append(ctrlSign.getCR_BATCH_NO()).append("|");
					putDataTask.append(ctrlSign.getSYS_USER_NO()).append("|");
					putDataTask.append(ctrlSign.getPLAN_EXEC_DATE()).append("|");
					putDataTask.append(ctrlSign.getNUM()).append("|");
					putDataTask.append(ctrlSign.getMEMO()).append("|");
					putDataTask.append(ctrlSign.getAPP_SIGN());

					// 验签
					List<Object> resList = EncryptionMachine.getInstance().Sjj_VerSignAndDec(sock, ctrlSign.getUSER_CERT(), putDataTask.toString());

					if (resList != null && resList.size() > 0) {
						
						SafeRelevant.updateSignStatus("02", ctrlSign.getCR_BATCH_NO(), ctrlSign.getSHARD_NO());
						
						// Storing the handle in the batch lets Mac1Proving, M2Proving and
						// MacM2Proving reach the machine over this same connection.
						ctrlSign.setSock(sock);

						jedis.rpush("FEE:SAFE:CONTRAST", JSONObject.toJSONString(ctrlSign));
					} else {
						// A failed check drops the batch: nothing is written back to Redis or
						// through SafeRelevant.
						System.out.println("U1验证失败");
						continue;
					}
				}
			}
		});
	}
}
