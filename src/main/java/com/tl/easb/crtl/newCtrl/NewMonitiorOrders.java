/*
 * Polls the order table every ten seconds with two timeout updates on a single connection. The
 * first update returns stalled executing orders to pending. The second closes orders that are at
 * least an hour old. After an exception, the connection is rolled back, closed and cleared. The
 * finally block then reacquires it, waiting five seconds between attempts while getConnection
 * throws PlatformError.
 */
package com.tl.easb.crtl.newCtrl;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.exception.PlatformError;

import java.sql.Connection;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class NewMonitiorOrders {
	
	static final Logger log = Logger.getLogger(NewMonitiorOrders.class);
	/**
	 * 执行中超过5分钟的工单重置为待执行
	 */
	private static final String CHECK_ORDERS_5_TIMEOUT_SQL = "UPDATE BR_RCA_CTRLINFO C SET C.RLT_FLAG = '0',"
			+ "C.FAIL_TYPE='10',C.FAIL_MEMO = '单条工单执行超时',C.WRITE_TIME = SYSDATE(),C.CR_STATUS = '01' " + 
			" WHERE (TIMESTAMPDIFF(SECOND, C.WRITE_TIME, SYSDATE()) / 86400) * 24 * 60 >= 5 AND C.CR_STATUS = '02' AND C.RUN_COUNT <= 15"+
			" AND C.SG_TIME >= sysdate() - INTERVAL 1 DAY AND (TIMESTAMPDIFF(SECOND, C.SG_TIME, sysdate()) / 86400) * 24 * 60 < 60 " + 
			"  and shard_no = C.SHARD_NO   ";
	
	/**
	 * Targets orders sent 60 or more minutes ago, within the last day, with status not 05 and
	 * platform null or '01'. Orders still in 01 or 02 are closed as '03'. A null RLT_FLAG becomes
	 * '0', and the platform becomes '03', so the row no longer matches on the next pass.
	 */
	private static final String CHECK_ORDERS_60_TIMEOUT_SQL = "UPDATE BR_RCA_CTRLINFO  C                         SET C.RLT_FLAG = (                                "
			+ "\tCASE                                           "
			+ "\tWHEN C.RLT_FLAG IS NULL THEN                   "
			+ "\t\t'0'                                        "
			+ "\tELSE                                           "
			+ "\t\tC.RLT_FLAG                                 "
			+ "\tEND                                            "
			+ "),                                                 C.FAIL_MEMO = (                                  "
			+ "\tCASE                                           "
			+ "\tWHEN C.CR_STATUS IN ('01', '02') THEN          "
			+ "\t\t'工单超过一小时'                           "
			+ "\tELSE                                           "
			+ "\t\tC.FAIL_MEMO                                "
			+ "\tEND                                            "
			+ "),                                                 C.CR_STATUS = (                                  "
			+ "\tCASE                                           "
			+ "\tWHEN C.CR_STATUS IN ('01', '02') THEN          "
			+ "\t\t'03'                                       "
			+ "\tELSE                                           "
			+ "\t\tC.CR_STATUS                                "
			+ "\tEND                                            "
			+ "),                                                 C.CURRENT_PLATFORM = '03',                        C.WRITE_TIME = sysdate()                         WHERE                                             "
			+ "\t(TIMESTAMPDIFF(SECOND, C.SG_TIME, SYSDATE()) / 86400) * 24 * 60 >= 60        AND C.CR_STATUS NOT IN ('05')    AND (                                             "
			+ "\tC.CURRENT_PLATFORM IS NULL                     "
			+ "\tOR C.CURRENT_PLATFORM = '01'                   "
			+ ")                                                 AND C.SG_TIME >= sysdate() - INTERVAL 1 DAY    and shard_no = C.SHARD_NO                ";
	
	/**
	 * If the first getConnection throws, conn stays null. In that case the finally block below
	 * retries until a connection is obtained, and checking continues from there.
	 */
	public void checkAbnormalOrders(){
		Connection conn = null;
		try{
			conn = DBUtils.getConnection();
		}catch(Exception e){
			log.error("checkAbnormalOrders异常", e);
		}
		for(;;){
			try{
				checkOrdersTimeout(conn);
				this.sleep(10 * 1000);
			}catch(Exception e){
				log.error("费控-监控工单异常。", e);
				DBUtils.rollback(conn);
				DBUtils.close(conn);
				conn = null;
			}finally{
				if(conn == null){
					// Retries only while PlatformError is thrown, pausing five seconds each time,
					// and an interrupt during the pause is ignored.
					for(;;){
						try{
							log.info("checkAbnormalOrders获取conn正常........................");
							conn = DBUtils.getConnection();
							break;
						}catch(PlatformError e){
							log.error("checkAbnormalOrders.getConn异常", e);
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e1) {
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Errors from the pause, including interruption, are logged and swallowed, so the polling loop
	 * never stops because of them.
	 */
	private void sleep(long millis){
		try{
			TimeUnit.MILLISECONDS.sleep(millis);
		}catch(Exception e){
			log.error("休眠发生异常：", e);
		}
	}

	/**
	 * The two updates need SG_TIME under 60 minutes and 60 or more minutes respectively. They
	 * therefore touch different rows, and running the 5-minute reset first does not change what
	 * the 60-minute close selects.
	 */
	private void checkOrdersTimeout(Connection conn) throws Exception{
		DBUtils.executeUpdate(conn, CHECK_ORDERS_5_TIMEOUT_SQL, new Object[0]);
		DBUtils.executeUpdate(conn, CHECK_ORDERS_60_TIMEOUT_SQL, new Object[0]);
	}
}
