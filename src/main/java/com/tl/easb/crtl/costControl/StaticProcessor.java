/*
 * Redis-backed helpers that move cost-control records between queues and hashes, keyed by terminal
 * and priority. send decides whether a record goes back to its terminal's group list or out to the
 * FEE:RECEIVE queue, using checkTime and per-run-count intervals. recieveFail retries a record
 * until its planned run count is reached, then hands it to pushFailFee and marks the row failed in
 * BR_RCA_CTRLINFO via updateDBCtrl. pushFee reports results to the end queue, and assembleTmnl
 * builds the outbound terminal message.
 */
package com.tl.easb.crtl.costControl;

import com.alibaba.fastjson.JSONObject;
import com.ls.athena.message.redis.utils.BytesCoverUtil;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.crtl.costControl.model.CostCtrl;
import com.tl.easb.utils.DateUtil;
import com.tl.easb.utils.template.RedisOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

import unnamed.MpedData;
import unnamed.TmnlMessage;

public class StaticProcessor {
	
	static final Logger log = Logger.getLogger(StaticProcessor.class);
	
	// 缓存每个终端的组list名。
	public static final String FEEGROUP = "FEE:GROUP"; 
	
	// 消息接受到的谷值
	public static final String FEERECEIVE = "FEE:RECEIVE"; 
	 
	// 谷值线程执行后的返回的队列
	public static final String FEEEND = "FEE:END:BR_RCA_CTRLINFO";
	 
	// 击穿线程被取消时的队列
	public static final String FEECANCELINFO = "FEE:CANCEL:BR_RCA_CTRLINFO";
	
	// 谷值线程未执行成功放入队列
	public static final String FEEEXEC = "FEE:EXEC:BR_RCA_CTRLINFO";
	
	// 缓存每个终端的更新时间。包含终端逻辑的表。
	public static final String FEEUPDT = "FEE:UPDT";
	
	// 缓存间隔表。间隔时间次数等等
	public static final String FEETMNLINTERVAL = "FEE:TMNL:INTERVAL"; 
	/**
	 * Hash keyed by a record's RUN_COUNT; send reads each value as the minimum number of seconds
	 * between two sends of that record.
	 */
	public static final String FEEMETERINTERVAL = "FEE:METER:INTERVAL";
	
	//放入此队列 停执行的原队列
	public static final String FEESTOP = "FEE:STOP";
	
	//谷值执行到达最大次数后放入队列 进行后续 逻辑处理
	public static final String FEEFAILJUMP = "FEE:FAIL:JUMP:BR_RCA_CTRLINFO";
	
	/**
	 * Receives failed records whose CTR_MODE is "04", as FEEFAILJUMP does for "03".
	 */
	public static final String FEEFAILCLOSE = "FEE:FAIL:CLOSE:BR_RCA_CTRLINFO";
	
	
	/**
	 * Pushes a reduced copy of ctrl to the head of FEEEND as JSON. Only the id, object type, fail
	 * type and shard come from ctrl; status, result flag and memo come from the arguments. A null
	 * ctrl pushes nothing.
	 */
	public static void pushFee(final CostCtrl ctrl,final String rltFlag,
			final String crStatus,final String failMemo ) {
		RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
			
			@Override
			public void doWithJedis(Jedis jedis) {
				if(ctrl==null){
					return;
				}
				 
				CostCtrl costCtrl = new  CostCtrl();
				costCtrl.setCR_ID(ctrl.getCR_ID());
				costCtrl.setCR_STATUS(crStatus);
				costCtrl.setOBJ_TYPE(ctrl.getOBJ_TYPE());
				costCtrl.setRLT_FLAG(rltFlag);
				costCtrl.setFAIL_TYPE(ctrl.getFAIL_TYPE());
				costCtrl.setFAIL_MEMO(failMemo);
				costCtrl.setSHARD_NO(ctrl.getSHARD_NO());
				String jsonStr = JSONObject.toJSONString(costCtrl);
				jedis.lpush(FEEEND, jsonStr);
			}

		});
	}
	
	/**
	 * The JSON carries only the id, terminal, object type and shard; a CTR_MODE other than "03" or
	 * "04" pushes nothing.
	 */
	public static void pushFailFee(final CostCtrl ctrl) {
		RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
			
			@Override
			public void doWithJedis(Jedis jedis) {
				if(ctrl==null){
					return;
				}
				 
				CostCtrl costCtrl = new  CostCtrl();
				costCtrl.setCR_ID(ctrl.getCR_ID());
				costCtrl.setTERMINAL_ID(ctrl.getTERMINAL_ID());
				costCtrl.setOBJ_TYPE(ctrl.getOBJ_TYPE());
				costCtrl.setSHARD_NO(ctrl.getSHARD_NO());
				String jsonStr = JSONObject.toJSONString(costCtrl);
				
				if(ctrl.getCTR_MODE().equals("03")){
					jedis.lpush(FEEFAILJUMP, jsonStr);
				}
				if(ctrl.getCTR_MODE().equals("04")){
					jedis.lpush(FEEFAILCLOSE, jsonStr);
				}
			}

		});
	}
	
	
	/**
	 * An interrupt ends the sleep early; the stack trace is printed and the method returns
	 * normally.
	 */
	public static void sleep(long millis){
		try {
			Thread.sleep(millis);
			} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True when the terminal's last update time in FEEUPDT is fewer whole minutes ago than the
	 * "TIME" field of FEETMNLINTERVAL; for example, 7 minutes against TIME 10 gives true. No
	 * stored time gives false. This opens its own Redis connection through runWithJedis.
	 */
	public static Boolean checkTime(final CostCtrl ctrl){
		
		return	RedisOperation.runWithJedis(new RedisOperation.ActionWithRet<Boolean>() {
			
			@Override
			public Boolean doWithJedis(Jedis jedis) {
			 String updt = jedis.hget(FEEUPDT, ctrl.getTERMINAL_ID());
			 if(updt == null){
				 return false;
			 }else{
				 SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
				 
				 String dqTime = DateUtil.getCurrentDateTime();
				 
				 Long miSum = 0L;
			 
				try {
					// If either timestamp fails to parse, miSum stays 0, so any positive interval
					// yields true.
					miSum = (sf.parse(dqTime).getTime()-sf.parse(updt).getTime())/1000/60;
				} catch (ParseException e) {
					e.printStackTrace();
				}

				String interval = jedis.hget(FEETMNLINTERVAL, "TIME");
				if(miSum.intValue() < Integer.parseInt(interval)){
					return true;
				}else{
					return false;
				}
			 }
			}
		});
	}
	
	/**
	 * A terminal updated within the interval gets the record appended back to its
	 * FEE:GROUP:<terminal>_<priority> list. Otherwise a record never sent goes straight to
	 * FEERECEIVE. A record already sent goes only after more seconds than its run count's
	 * FEEMETERINTERVAL value, and is re-queued to the group list if not.
	 */
	public static void send(final CostCtrl ctrl ){
		RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
			@Override
			public void doWithJedis(Jedis jedis) {
				if(ctrl==null){
					return;
				}
				
				if(StaticProcessor.checkTime(ctrl)){
					 //数据情况放入到队列中
					jedis.rpush((FEEGROUP+":"+ctrl.getTERMINAL_ID()+"_"+ctrl.getPRI()).getBytes(), BytesCoverUtil.coverToData(ctrl));
					
				}else{
					// Defaulting to "1" makes the first send look up the interval stored under
					// "1".
					if(ctrl.getRUN_COUNT()==null){
						ctrl.setRUN_COUNT("1");
					}
					if(ctrl.getLastSendTime()!=null){
						 //表是否轮询完成
						String runCountTime = jedis.hget(FEEMETERINTERVAL, ctrl.getRUN_COUNT());
						
						Long miSum = (new Date().getTime()-ctrl.getLastSendTime().getTime())/1000;
						
						if(miSum.intValue()>Integer.parseInt(runCountTime)){
							
							// Stamping FEEUPDT here makes checkTime hold back further records for
							// this terminal until the interval passes.
							jedis.hset(FEEUPDT, ctrl.getTERMINAL_ID(), DateUtil.getCurrentDateTime());
							ctrl.setLastSendTime(new Date());
							String jsonStr = JSONObject.toJSONString(ctrl);
							jedis.rpush(FEERECEIVE, jsonStr);
							System.out.println(FEERECEIVE+".....not null....."+ctrl.getCR_ID());
							
						}else{
							//重新放入队列
						   jedis.rpush((FEEGROUP+":"+ctrl.getTERMINAL_ID()+"_"+ctrl.getPRI()).getBytes(), BytesCoverUtil.coverToData(ctrl));
						}
						
					}else{
						jedis.hset(FEEUPDT, ctrl.getTERMINAL_ID(), DateUtil.getCurrentDateTime());
						ctrl.setLastSendTime(new Date());
						String jsonStr = JSONObject.toJSONString(ctrl);
						jedis.rpush(FEERECEIVE, jsonStr);
						System.out.println(FEERECEIVE+"..... null....."+ctrl.getCR_ID());
						
					}
				}
			}
		});
	}
	
	
	/**
	 * Argument order differs from placeholder order: runCount binds to run_count and crId and
	 * shardNo bind to the where clause. Any exception is logged and rolled back, not rethrown, and
	 * both statement and connection are closed in every case.
	 */
	public static void updateDBCtrl(String rltFlag,String crId,String crStatus,String failMemo,String shardNo,String runCount){
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DBUtils.getConnection();
			String sql = "update BR_RCA_CTRLINFO set RLT_FLAG =?,run_count=?,WRITE_TIME = SYSDATE(), CR_STATUS =? ,FAIL_MEMO =?,current_platform='01',final_platform='01' "
					+" where cr_id=? and shard_no=?";
			
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, rltFlag);
			pstmt.setString(2, runCount);
			pstmt.setString(3, crStatus);
			pstmt.setString(4, failMemo);
			pstmt.setString(5, crId);
			pstmt.setString(6, shardNo);
			pstmt.executeUpdate();
			
		}catch (Exception e) {
			log.error("update BR_RCA_CTRLINFO "+crId+" execption",e);
			DBUtils.rollback(conn);
		}finally{
			DBUtils.close(pstmt);
			DBUtils.close(conn);
		}
	}
	
	/**
	 * Example: PLAN_RUN_COUNT 3 with RUN_COUNT 2 bumps to 3 and re-queues to the group list. A
	 * later failure at 3 stops retrying, pushes to the fail queue and writes result flag "0" and
	 * status "02". Both counts must be numeric strings.
	 */
	public static void recieveFail(final CostCtrl ctrl){
		RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
			
			@Override
			public void doWithJedis(Jedis jedis) {
				
				int planCount = Integer.parseInt(ctrl.getPLAN_RUN_COUNT());
				
				int runCount = Integer.parseInt(ctrl.getRUN_COUNT());
				
				if(runCount < planCount){
					
					ctrl.setRUN_COUNT(String.valueOf(Integer.parseInt(ctrl.getRUN_COUNT())+1));
					 //数据情况放入到队列中
					jedis.rpush((FEEGROUP+":"+ctrl.getTERMINAL_ID()+"_"+ctrl.getPRI()).getBytes(), BytesCoverUtil.coverToData(ctrl));
				}else{
					StaticProcessor.pushFailFee(ctrl);
					StaticProcessor.updateDBCtrl("0",ctrl.getCR_ID(),"02","业务处理机执行失败",ctrl.getSHARD_NO(),ctrl.getRUN_COUNT());
				}
			}
		});
		
	}
	
	/**
	 * Copies terminal, control mode, switch flag, object number and meter fields from ctrl into a
	 * message with function "5". The remaining fields are fixed literals, and the timestamp comes
	 * from Date.toString.
	 */
	public static  TmnlMessage assembleTmnl(CostCtrl ctrl ){
		TmnlMessage ctrlTmnlMessage = new TmnlMessage();
		ctrlTmnlMessage.setASK("");
		ctrlTmnlMessage.setDEST("");
		ctrlTmnlMessage.setSEQ("");
		ctrlTmnlMessage.setRSEQ("RSEQ");
		ctrlTmnlMessage.setMSA("MSA");
		ctrlTmnlMessage.setTP(new Date().toString());
		ctrlTmnlMessage.setGROUP("");
		ctrlTmnlMessage.setSCID("SCD_ID");
		ctrlTmnlMessage.setTID(ctrl.getTERMINAL_ID());
		ctrlTmnlMessage.setFN("5");
		ctrlTmnlMessage.setDT(ctrl.getCTR_MODE());
		ctrlTmnlMessage.setTYPE(ctrl.getSWITCH_FLAG());
		ctrlTmnlMessage.setSER(ctrl.getOBJ_NO());
		MpedData mpedData = new MpedData();
		mpedData.setFN("5");
		mpedData.setIT1(ctrl.getMPED_ID());
		mpedData.setIT2(ctrl.getMPED_INDEX());
		mpedData.setIT3(ctrl.getMETER_ID());
		mpedData.setIT4("IT4");
		mpedData.setIT5("IT5");
		mpedData.setIT6("IT6");
		mpedData.setIT7("IT7");
		mpedData.setIT8("IT8");
		ctrlTmnlMessage.setMpedData(mpedData);
		return ctrlTmnlMessage;
	}
	
}
