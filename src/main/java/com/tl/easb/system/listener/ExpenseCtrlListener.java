/*
 * On startup this starts the cost control worker thread and then recovers cost control orders left
 * from before the service went down. Inside a Redis callback it clears the exec queue key, pops
 * entries from the group and update lists, and waits ten seconds. It then updates stale rows in
 * BR_RCA_CTRLINFO, reads recent open orders, and pushes each one onto the exec queue as JSON. Any
 * failure in that block is logged, the connection is closed in finally, and the worker thread's
 * start method is called again afterwards.
 */
package com.tl.easb.system.listener;

import com.alibaba.fastjson.JSONObject;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.exception.PlatformError;
import com.tl.easb.crtl.costControl.exec.CostCtrlThreadExec;
import com.tl.easb.crtl.costControl.model.CostCtrl;
import com.tl.easb.utils.template.RedisOperation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContextEvent;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

/*
 * 费控超时处理
 * */
public class ExpenseCtrlListener extends AbstractSystemListener {
	private static Logger log = Logger.getLogger(ExpenseCtrlListener.class);

	@Override
	public void onInit(ServletContextEvent event) {
		CostCtrlThreadExec.startThread();
		log.info("启动费控守护线程完毕！hz");
		// runWithJedis supplies the Jedis instance, and all the work below, including the database
		// steps, runs inside this callback.
		RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
			@Override
			public void doWithJedis(Jedis jedis) {
				Connection conn = null;
				try {
					// 删除键
					jedis.del("FEE:EXEC:BR_RCA_CTRLINFO");
					// KEYS returns every key that matches the pattern; when none match, the loop
					// is skipped.
					Set<String> groupSet = jedis.keys("FEE:GROUP:*");
					if (groupSet.size() > 0) {
						for (String groupStr : groupSet) {
							// LPOP removes only the head element of each matching list, so longer
							// lists keep the rest of their entries.
							jedis.lpop(groupStr);
						}
					}
					Set<String> updtSet = jedis.keys("FEE:UPDT:*");
					if (updtSet.size() > 0) {
						for (String updtStr : updtSet) {
							jedis.lpop(updtStr);
						}
					}

					// This one connection is shared by the update and by the query that follows
					// it, and closed once the orders are re-queued.
					conn = DBUtils.getConnection();

					// The inner try covers both the sleep and the update, so a PlatformError or an
					// interrupted sleep is handled here and the re-queue step still runs.
					try {
						// 在执行SQL语句之前暂停
						Thread.sleep(10*1000L);
						
						// Matches orders not in 05 at least 60 minutes past SG_TIME, no older than one
						// day, with CURRENT_PLATFORM null or '01'; open ones (01/02) end in 04. A null
						// RLT_FLAG becomes '0' and the platform becomes '03'.
						DBUtils.executeUpdate(
								conn,
								""+
						        "UPDATE BR_RCA_CTRLINFO  C                         "+
								"SET C.RLT_FLAG = (                                "+
								"	CASE                                           "+
								"	WHEN C.RLT_FLAG IS NULL THEN                   "+
								"		'0'                                        "+
								"	ELSE                                           "+
								"		C.RLT_FLAG                                 "+
								"	END                                            "+
								"),                                                 "+
								"C.FAIL_MEMO = (                                  "+
								"	CASE                                           "+
								"	WHEN C.CR_STATUS IN ('01', '02') THEN          "+
								"		'工单超过一小时'                           "+
								"	ELSE                                           "+
								"		C.FAIL_MEMO                                "+
								"	END                                            "+
								"),                                                 "+
								"C.CR_STATUS = (                                  "+
								"	CASE                                           "+
								"	WHEN C.CR_STATUS IN ('01', '02') THEN          "+
								"		'04'                                       "+
								"	ELSE                                           "+
								"		C.CR_STATUS                                "+
								"	END                                            "+
								"),                                                 "+
								"C.CURRENT_PLATFORM = '03',                        "+
								"C.WRITE_TIME = sysdate()                         "+
								"WHERE                                             "+
								"	(TIMESTAMPDIFF(SECOND, C.SG_TIME, SYSDATE()) / 86400) * 24 * 60 >= 60        "+
								"AND C.CR_STATUS NOT IN ('05')    "+
								"AND (                                             "+
								"	C.CURRENT_PLATFORM IS NULL                     "+
								"	OR C.CURRENT_PLATFORM = '01'                   "+
								")                                                 "+
								"AND C.SG_TIME >= sysdate() - INTERVAL 1 DAY    "+
								"and shard_no = C.SHARD_NO                ");
					} catch (PlatformError e) {
						// A failed update is rolled back and logged, and startup continues to the
						// re-queue step on a fresh connection.
						DBUtils.rollback(conn);
						DBUtils.close(conn);
						// The failed connection is replaced because getToDoOrders below needs an
						// open connection.
						conn = DBUtils.getConnection();

						log.error("update timeout to db table execption ", e);
					} catch (InterruptedException e) {
						// An interrupt ends the sleep before the update runs, so the update is
						// skipped and control goes straight to the query.
						e.printStackTrace();
					}

					// 从数据库查找之后要处理的工单
					List<CostCtrl> toDoOrders = getToDoOrders(conn);
					if (toDoOrders.size() > 0) {
						for (int i = 0; i < toDoOrders.size(); i++) {
							String jsonStr = JSONObject.toJSONString(toDoOrders.get(i));
							// RPUSH appends at the tail, so the queue keeps the query's row order.
							jedis.rpush("FEE:EXEC:BR_RCA_CTRLINFO", jsonStr);
						}

					}
				} catch (Exception e) {
					log.error("监听类中处理服务挂起之后的工单 execption", e);
				} finally {
					// This closes whichever connection is current: the first one, or the one
					// reopened after a failed update.
					DBUtils.close(conn);
				}

				CostCtrlThreadExec.startThread();
				log.info("启动费控守护线程完毕！hz");
			}
		});

	}

	/**
	 * This selects orders in 01 or 02 whose SG_TIME is under 61 minutes old and within the last
	 * day. For example, an order signed 1800 seconds ago gives 1800/86400*24*60 = 30 minutes,
	 * which is below 61, so it is selected.
	 */
	private final String SEARCH_COSTCTRL_IN_60_SQL = ""+
			"select CR_ID,CR_STATUS,CTR_MODE,OBJ_TYPE,TERMINAL_ID,MPED_ID,OBJ_NO,SWITCH_FLAG,SHARD_NO  from BR_RCA_CTRLINFO C WHERE                                             "+
			"	(TIMESTAMPDIFF(SECOND, C.SG_TIME, SYSDATE()) / 86400) * 24 * 60 < 61        "+
			"AND C.CR_STATUS IN ('01', '02')    "+
			"AND C.SG_TIME >= sysdate() - INTERVAL 1 DAY    "+
			"and shard_no = C.SHARD_NO                ";

	/**
	 * Each row becomes a CostCtrl with the nine selected columns copied as strings, and no rows
	 * gives an empty list. An SQLException goes back to onInit's outer catch, where it is logged.
	 * The caller owns conn and closes it.
	 */
	private List<CostCtrl> getToDoOrders(Connection conn) throws SQLException {

		ResultSet rs = DBUtils.executeQuery(conn, SEARCH_COSTCTRL_IN_60_SQL);
		List<CostCtrl> lst = new ArrayList<CostCtrl>();
		while (rs.next()) {
			CostCtrl expCtrl = new CostCtrl();
			expCtrl.setCR_ID(rs.getString("CR_ID"));
			expCtrl.setCR_STATUS(rs.getString("CR_STATUS"));
			expCtrl.setCTR_MODE(rs.getString("CTR_MODE"));
			expCtrl.setOBJ_TYPE(rs.getString("OBJ_TYPE"));
			expCtrl.setTERMINAL_ID(rs.getString("TERMINAL_ID"));
			expCtrl.setMPED_ID(rs.getString("MPED_ID"));
			expCtrl.setOBJ_NO(rs.getString("OBJ_NO"));
			expCtrl.setSWITCH_FLAG(rs.getString("SWITCH_FLAG"));
			expCtrl.setSHARD_NO(rs.getString("SHARD_NO"));
			lst.add(expCtrl);

		}

		// Only the result set is closed here; the connection stays open for the caller.
		DBUtils.close(rs);

		return lst;
	}

	@Override
	public void onDestory(ServletContextEvent event) {

	}
}
