/*
 * Helpers for manual cost-control commands that share state through Redis and two database tables.
 * send either requeues a command onto the per-terminal, per-priority list
 * FEE:MANAUL:GROUP:<terminal>_<pri>, or stamps the terminal's send time in FEE:MANAUL:UPDT and
 * pushes the command as JSON onto FEE:MANAUL:RECEIVE. checkTime reads that stamp to throttle later
 * sends to the same terminal. recieveFail requeues a failed command with a higher run count until
 * it reaches the planned count, then marks the task failed through updateDBCtrl. pushFee queues a
 * result record, updateSuc flags a meter's control row, and assembleTmnl builds a terminal message
 * from a command.
 */
package com.tl.easb.crtl.manualCostControl;

import com.alibaba.fastjson.JSONObject;
import com.ls.athena.message.redis.utils.BytesCoverUtil;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.crtl.manualCostControl.model.ManualCostCtrl;
import com.tl.easb.utils.DateUtil;
import com.tl.easb.utils.template.RedisOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

import unnamed.MpedData;
import unnamed.TmnlMessage;

public class ManualStaticProcessor {
	
	static final Logger log = Logger.getLogger(ManualStaticProcessor.class);
	public static final String FEEMANAULGROUP="FEE:MANAUL:GROUP";//下发缓存key key =FEE:MANAUL:GROUP:372916440010_01
	public static final String FEEMANAULRECEIVE="FEE:MANAUL:RECEIVE";//下发采集命令
	public static final String FEEMANAULEXEC="FEE:MANAUL:EXEC:BR_RCA_CTRLINFO";//数据库库任务信息表
	public static final String FEEMANAULUPDT="FEE:MANAUL:UPDT";//FEE:MANAUL:UPDT 缓存表 终端上次下发时间
	public static final String FEETMNLINTERVAL="FEE:TMNL:INTERVAL";//配置下发间隔时间表
	public static final String FEEMETERINTERVAL="FEE:METER:INTERVAL";//配置重试时间表
	public static final String FEEMANAULEND="FEE:MANAUL:END";//下发完的缓存队列
	public static final String FEEGROUP2 ="FEE:GROUP";
	
	/**
	 * Builds a new record that copies only the id, object type, fail type and shard number from
	 * the input, takes status, result flag and memo from the arguments, and lpushes it as JSON
	 * onto the head of FEEMANAULEND; a null input pushes nothing.
	 */
	public static void pushFee(ManualCostCtrl manualCtrl,final String rltFlag,final String crStatus,final String failMemo){
		RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
			@Override
			public void doWithJedis(Jedis jedis) {
				if(manualCtrl == null){
					return ;
				}
				ManualCostCtrl manualCostCtrl = new ManualCostCtrl();
				manualCostCtrl.setCR_ID(manualCtrl.getCR_ID());
				manualCostCtrl.setCR_STATUS(crStatus);//是否成功
				manualCostCtrl.setOBJ_TYPE(manualCtrl.getOBJ_TYPE());

				manualCostCtrl.setRLT_FLAG(rltFlag);//是否成功
				manualCostCtrl.setFAIL_TYPE(manualCtrl.getFAIL_TYPE());
				manualCostCtrl.setFAIL_MEMO(failMemo);
				manualCostCtrl.setSHARD_NO(manualCtrl.getSHARD_NO());
				String jsonStr = JSONObject.toJSONString(manualCostCtrl);
				jedis.lpush(FEEMANAULEND,jsonStr);
			
			}
		});
	}
	/**
	 * Swallows InterruptedException after printing it, so the caller keeps running and the
	 * thread's interrupt flag stays cleared.
	 */
	public static void sleep(long i){
        try {
            Thread.sleep(i);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
	}
	
	
	/**
	 * Returns true when the terminal was sent to fewer whole minutes ago than the configured
	 * interval, and false when no send time is recorded. Example: last send at 10:00:00, now
	 * 10:04:30, so 270 s / 60 = 4 minutes; with TIME set to "5" the result is true.
	 */
	public static boolean checkTime(final ManualCostCtrl manualCtrl) {
		return RedisOperation.runWithJedis(new RedisOperation.ActionWithRet<Boolean>() {

					@Override
					public Boolean doWithJedis(Jedis jedis) {
						
						String updt = jedis.hget(FEEMANAULUPDT, manualCtrl.getTERMINAL_ID());
						if (updt == null) {
							return false;
						}else {
							SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
							String dqTime = DateUtil.getCurrentDateTime();
							// If either timestamp fails to parse, miSum stays 0, so any positive
							// interval yields true.
							Long miSum=0L;
							try {
								miSum =(sf.parse(dqTime).getTime()-sf.parse(updt).getTime())/1000/60;
							} catch (ParseException e) {
								e.printStackTrace();
							}       
							// Interval is in minutes under field TIME; parseInt throws if the
							// field is absent.
							String interval =  jedis.hget(FEETMNLINTERVAL, "TIME");
							if (miSum.intValue() < Integer.parseInt(interval)) {
								return true;
							}else {
								return false;
							}
						}
					}
				});
	}
	public static void send(final ManualCostCtrl manualCtrl) {

			RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
				@Override
				public void doWithJedis(Jedis jedis) {
					if(manualCtrl == null){
						return ;
					}
					// Too soon for this terminal, so the command goes back to the tail of its
					// group list as bytes, not JSON.
					if (checkTime(manualCtrl)) {//true 不进行下发
						jedis.rpush((FEEMANAULGROUP + ":" + manualCtrl.getTERMINAL_ID() + "_" + manualCtrl.getPRI()).getBytes(),
								BytesCoverUtil.coverToData(manualCtrl));
					} else {
						// A first attempt gets run count "1", so the retry-delay lookup below has
						// a key.
						if (null == manualCtrl.getRUN_COUNT()) {
							manualCtrl.setRUN_COUNT("1");
						}
						if(manualCtrl.getLastSendTime() != null){
							// Retry delay is in seconds, keyed by run count. Example: last send 90
							// s ago with delay "60" resends; with delay "120" it requeues.
							String	runCountTime = jedis.hget(FEEMETERINTERVAL, manualCtrl.getRUN_COUNT());
							Long miSum = (new Date().getTime() - manualCtrl.getLastSendTime().getTime()) / 1000;
							if (miSum.intValue() > Integer.parseInt(runCountTime)) {
								// Stamping the terminal here makes checkTime hold back this
								// terminal's other commands for the configured interval.
								jedis.hset(FEEMANAULUPDT, manualCtrl.getTERMINAL_ID(),DateUtil.getCurrentDateTime());
								manualCtrl.setLastSendTime(new Date());
								String json = JSONObject.toJSONString(manualCtrl);
								jedis.rpush(FEEMANAULRECEIVE, json);
							} else{
								jedis.rpush((FEEMANAULGROUP + ":" + manualCtrl.getTERMINAL_ID() + "_" + manualCtrl.getPRI()).getBytes(),
										BytesCoverUtil.coverToData(manualCtrl));
							}
						}else{
							// No earlier send time, so the command is sent at once without a
							// retry-delay check.
							jedis.hset(FEEMANAULUPDT, manualCtrl.getTERMINAL_ID(),DateUtil.getCurrentDateTime());
							manualCtrl.setLastSendTime(new Date());
							String json = JSONObject.toJSONString(manualCtrl);
							jedis.rpush(FEEMANAULRECEIVE, json);
						}
					}
				}
			});
	}
	/**
	 * Writes the same result columns, WRITE_TIME and fixed platform codes to the batch table and
	 * then the main table, both matched on cr_id and shard_no over one connection. Any failure,
	 * including in the second update, is logged and swallowed, so callers get no signal.
	 */
	public static void updateDBCtrl(String rltFlag, String crId,String crStatus,String failMemo,String shardNo,String runCount) {
		Connection conn = null;
		PreparedStatement pstmt = null,pstmt1 = null;
		try {
			conn = DBUtils.getConnection();
			String sql = "update BR_RCA_CTRLINFO_BATCH set RLT_FLAG =?,run_count=?,"
					+ "WRITE_TIME = SYSDATE()"
					+ ", CR_STATUS =? ,FAIL_MEMO =?,current_platform='01',final_platform='03' "
					+ " where cr_id=? and shard_no=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, rltFlag);
			pstmt.setString(2, runCount);
			pstmt.setString(3, crStatus);
			pstmt.setString(4, failMemo);
			pstmt.setString(5, crId);
			pstmt.setString(6, shardNo);
			pstmt.executeUpdate();
			String sql1 = "update BR_RCA_CTRLINFO set RLT_FLAG =?,run_count=?,"
					+ "WRITE_TIME = SYSDATE()"
					+ ", CR_STATUS =? ,FAIL_MEMO =?,current_platform='01',final_platform='03' "
							+ " where cr_id=? and shard_no=?";
			pstmt1 = conn.prepareStatement(sql1);
			pstmt1.setString(1, rltFlag);
			pstmt1.setString(2, runCount);
			pstmt1.setString(3, crStatus);
			pstmt1.setString(4, failMemo);
			pstmt1.setString(5, crId);
			pstmt1.setString(6, shardNo);
			pstmt1.executeUpdate();
		} catch (Exception e) {
			log.error("update BR_RCA_CTRLINFO_BATCH "+crId+" execption",e);
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
		}finally{
			try {
				if (pstmt != null) {
					pstmt.close();
				}
				if (pstmt1 != null) {
					pstmt1.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch ( SQLException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sets ISORNOT_CTRL to '1' for the meter in the given shard; errors are logged and not
	 * rethrown.
	 */
	public static void updateSuc(String meterId,String shardNo) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DBUtils.getConnection();
			// Marks the meter's row of today's DATA_DATE.
			String sql = "update BR_RCA_CTRLSUC set ISORNOT_CTRL ='1'  where METER_ID=? and DATA_DATE =CURDATE() and shard_no=?"; 
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, meterId);
			pstmt.setString(2, shardNo);
			pstmt.executeUpdate();
		} catch (Exception e) {
			log.error("update BR_RCA_CTRLSUC "+meterId+" execption",e);
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
		}finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Retries until the run count reaches the planned count. Example: plan "3" and run "2" requeue
	 * the command with run "3"; the next failure, with 3 not below 3, marks the task failed with
	 * flag "0", status "02" and run count "3". Both counts must be numeric strings or parseInt
	 * throws.
	 */
	public static void recieveFail(final ManualCostCtrl ctrl) {
		RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
			@Override
			public void doWithJedis(Jedis jedis) {
				int planCount = Integer.parseInt(ctrl.getPLAN_RUN_COUNT());
				int runCount = Integer.parseInt(ctrl.getRUN_COUNT());
				if (runCount < planCount) {
					System.out.println(ctrl.getCR_ID()+"............."+"runCount  "+runCount+" <   planCount"+planCount);
					ctrl.setRUN_COUNT(String.valueOf(Integer.parseInt(ctrl.getRUN_COUNT())+1));
					// Requeues onto the same group list that send reads from, so the retry goes
					// through the throttle and retry-delay checks again.
					jedis.rpush((FEEMANAULGROUP+":"+ctrl.getTERMINAL_ID()+"_"+ctrl.getPRI()).getBytes(), BytesCoverUtil.coverToData(ctrl));
				} else {
					System.out.println(ctrl.getCR_ID()+"............."+"runCount  "+runCount+" !<   planCount"+planCount);
					//更新数据库任务状态
					updateDBCtrl("0", ctrl.getCR_ID(),"02", "业务处理机执行失败", ctrl.getSHARD_NO(), ctrl.getRUN_COUNT());
				}
			}
		});
		
	}
	
	/**
	 * Most fields are fixed strings; only TP, DT, TYPE, SER, IT1 and IT3 come from the command or
	 * the clock.
	 */
	public static TmnlMessage assembleTmnl(ManualCostCtrl ctrl){
		TmnlMessage ctrlTmnlMessage = new TmnlMessage();
		ctrlTmnlMessage.setASK("");
		ctrlTmnlMessage.setDEST("");
		ctrlTmnlMessage.setSEQ("");
		ctrlTmnlMessage.setRSEQ("RSEQ");
		ctrlTmnlMessage.setMSA("MSA");
		// TP uses Date.toString(), not the yyyyMMddHHmmss form used for the Redis stamps.
		ctrlTmnlMessage.setTP(new Date().toString());
		ctrlTmnlMessage.setGROUP("");
		ctrlTmnlMessage.setSCID("SCD_ID");
		ctrlTmnlMessage.setTID("TID");
		ctrlTmnlMessage.setFN("5");
		ctrlTmnlMessage.setDT(ctrl.getCMD_MODEL_ID());
		// TYPE defaults to "0", and only command model C80606 changes it to "1".
		ctrlTmnlMessage.setTYPE("0");
		if("C80605".equals(ctrl.getCMD_MODEL_ID())){
			ctrlTmnlMessage.setTYPE("0");
		}else if("C80606".equals(ctrl.getCMD_MODEL_ID())){
			ctrlTmnlMessage.setTYPE("1");
		}
		ctrlTmnlMessage.setSER(ctrl.getOBJ_CODE());
		MpedData mpedData = new MpedData();
		mpedData.setFN("5");
		mpedData.setIT1(ctrl.getCOST_NO()+"");
		mpedData.setIT2("UTIL_NO");
		mpedData.setIT3(ctrl.getMETER_READING());
		mpedData.setIT4("IT4");
		mpedData.setIT5("IT5");
		mpedData.setIT6("IT6");
		mpedData.setIT7("IT7");
		mpedData.setIT8("IT8");
		ctrlTmnlMessage.setMpedData(mpedData);
		return ctrlTmnlMessage;
		
	}
}
