/*
 * Runs two endless polling loops over the A_RCA_CTRLINFO cost-control order table, each opening
 * and closing its own connection on every pass. checkAbnormalOrders marks issued orders (status
 * 51) whose WRITE_TIME is at least 5 minutes old as timed out (53). addToDoOrders first cancels
 * type-03 orders after 17:50 and status-50 orders set over 30 minutes ago. It then scans a batch
 * of pending orders and marks them issued (51) with RUN_COUNT raised by one. Orders in the batch
 * that share a meter id are cancelled, and the rest are put on
 * QueueProcessor.disposedToDoOrdersQueue for consumers.
 */
package com.tl.easb.crtl;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.crtl.model.CostCtrl;
import com.tl.easb.task.param.ParamConstants;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Both public loops never return, so running them side by side needs a thread for each.
 */
public class CostCtrlOpera {

    static final Logger log = Logger.getLogger(CostCtrlOpera.class);


    /**
     * Milliseconds to wait after each timeout-check pass, as passed to sleep.
     */
    public static final long CHECK_ORDERS_ABNORMAL_SLEEP_TIME = ParamConstants.COST_CTRL_CHECK_ABNORMAL_ORDERS_SLEEP;
    /**
     * Milliseconds to wait when a scan finds no pending orders.
     */
    public static final long DISPOSE_TO_DO_ORDERS_SLEEP_TIME = ParamConstants.COST_CTRL_DISPOSE_TO_DO_ORDERS_SLEEP;
    /**
     * Bound for the LIMIT ? of the scan, so at most this many orders are issued per pass.
     */
    private static int SCAN_NUM_OF_TO_DO_ORDERS = ParamConstants.NUM_TO_DO_ORDERS;//每次扫描工单数量

    /*
     * 已下发（51）且写入时间超过5分钟的工单，更新为通信超时（53）状态
     */
    private static final String CHECK_ORDERS_TIMEOUT_SQL = " UPDATE A_RCA_CTRLINFO C SET C.RLT_FLAG = '0', C.FAIL_MEMO = '通信超时', C.WRITE_TIME = SYSDATE(), C.RUN_STATUS = '53' WHERE (TIMESTAMPDIFF(SECOND, C.WRITE_TIME, SYSDATE()) / 86400) * 24 * 60 >= 5 AND C.RUN_STATUS = '51' ";
    //状态为50且设置时间超过半小时的工单置为失败（52）
    private static final String CHECK_ORDERS_30_TIMEOUT_SQL = "UPDATE A_RCA_CTRLINFO C SET C.RLT_FLAG = '0',C.FAIL_MEMO = '工单超过半小时',C.RUN_STATUS = '52', C.RUN_COUNT  = 3,C.WRITE_TIME = SYSDATE()  WHERE (TIMESTAMPDIFF(SECOND, C.SET_TIME, SYSDATE()) / 86400) * 24 * 60 >= 30 AND  C.RUN_STATUS = '50'";
    // 17:50之后取消类型为03的待执行工单
    private static final String CHECK_ORDERS_TIMEEND_SQL = "  UPDATE A_RCA_CTRLINFO C SET C.RUN_FLAG   = '0',  C.RUN_COUNT  = 3, C.RUN_STATUS = '52', C.WRITE_TIME = SYSDATE(), C.FAIL_MEMO  = '取消' WHERE C.UP_FLAG = '0' AND ((C.RUN_FLAG = '1' AND C.RUN_STATUS = '50') OR (C.RUN_STATUS BETWEEN 2 AND 10 AND C.RUN_COUNT < 3) OR (C.RUN_STATUS = '53' AND C.RUN_COUNT < 3)) AND C.TYPE_CODE = '03' AND SYSDATE() >= TO_NUMBER(TO_CHAR(SYSDATE(), 'DD')) - 1 + STR_TO_DATE('17:50:00', '%H:%i:%s') ";

    /*
     * 扫描工单 ：
     * 1.每个CP_NO取最小的待执行工单；
     * 2.排除已有“已经下发”（51）工单的CP_NO；
     * 3.按优先级和设置时间排序。
     */
    private static final String SCAN_TO_DO_ORDERS_SQL = " SELECT  CR_ID,METER_ID,AREA_CODE,TERMINAL_ADDR, MESS_AUTH_PARA,PORT_NO,BAUD, STOPBITS,PARITY, BYTESIZE, COMM_ADDR, TYPE_CMD, DATE_FORMAT(SYSDATE() + INTERVAL 1 DAY, '%Y%m%d%H%i%s') TIME,RUN_COUNT, CP_NO  FROM  (SELECT *  FROM EAS.A_RCA_CTRLINFO A   WHERE A.CR_ID IN (SELECT MIN(C.CR_ID) FROM EAS.A_RCA_CTRLINFO C  WHERE C.UP_FLAG = '0' AND ((C.RUN_FLAG = '1' AND C.RUN_STATUS = '50') OR (C.RUN_STATUS BETWEEN 2 AND 10 AND C.RUN_COUNT < 3) OR (C.RUN_STATUS = '53' AND C.RUN_COUNT < 3))  AND NOT EXISTS (SELECT 1 FROM EAS.A_RCA_CTRLINFO B  WHERE C.CP_NO = B.CP_NO  AND B.RUN_STATUS = '51')  GROUP BY C.CP_NO) ORDER BY PRI, SET_TIME) T ORDER BY PRI, SET_TIME LIMIT ? ";
    // 更新待办工单为“已经下发”状态，执行次数加1
    private static final String UPDATE_TO_DO_ORDERS_RUN_STATUS_SQL = " UPDATE A_RCA_CTRLINFO A SET A.RUN_STATUS = '51', A.RUN_COUNT = IFNULL(RUN_COUNT, 0) + 1, WRITE_TIME = SYSDATE() WHERE A.CR_ID IN ";
    //同一时间同一个用户不允许执行多条工单，同一电表的多条工单全部取消
    private static final String DISPOSE_REPEAT_METER_ID_ORDERS_SQL = " UPDATE A_RCA_CTRLINFO SET RLT_FLAG = '0', FAIL_MEMO = '同一时间同一个用户不允许执行多条费控指令，费控指令取消。', WRITE_TIME = SYSDATE(), RUN_STATUS = '52' WHERE CR_ID IN ";
    /**
     * 循环检测已下发的费控工单是否超时
     */
    public void checkAbnormalOrders() {
        // Exceptions are logged and not rethrown, so one failed pass does not end the check.
        while (true) {
            Connection conn = null;
            try {
                conn = DBUtils.getConnection();
                checkOrdersTimeout(conn);
            } catch (Exception e) {
                log.error("费控-检测工单是否超时发生异常。", e);
            } finally {
                // Sleeping in finally gives the same pause after a failed pass as after a good
                // one.
                DBUtils.close(conn);
                sleep(CHECK_ORDERS_ABNORMAL_SLEEP_TIME);
            }
        }
    }

    /**
     * 已下发超过5分钟的工单标记为通信超时
     *
     * @param conn
     */
    private void checkOrdersTimeout(Connection conn) {
        // Age in minutes is computed as seconds / 86400 * 24 * 60; a WRITE_TIME 300 s ago gives
        // 300 / 86400 * 1440 = 5, which meets >= 5, so the order goes from 51 to 53 with RLT_FLAG
        // 0 and a new WRITE_TIME.
        DBUtils.executeUpdate(conn, CHECK_ORDERS_TIMEOUT_SQL, new Object[]{});
    }

    // 3.取消执行状态
    private void checkOrdersTimeEnd(Connection conn) {
        // 17:50之后取消类型为03的待执行工单
        DBUtils.executeUpdate(conn, CHECK_ORDERS_TIMEEND_SQL, new Object[]{});
        //取消设置时间超过30分钟未处理的工单
        DBUtils.executeUpdate(conn, CHECK_ORDERS_30_TIMEOUT_SQL, new Object[]{});
    }

    /*
     * 程序扫描待处理工单并下发
     * 1.更新最小执行工单已下发状态
     * 2.增加防误操作业务
     * 3.将工单添加至执行队列
     */
    public void addToDoOrders() {
        // This loop sleeps only when a scan returns nothing, so while work remains the passes
        // follow each other with no pause.
        while (true) {
            Connection conn = null;
            try {
                conn = DBUtils.getConnection();
                //2.取消执行状态
                checkOrdersTimeEnd(conn);
                //  扫描待处理工单
                List<CostCtrl> toDoOrders = getToDoOrders(conn);
                //  下发扫描工单
                if (toDoOrders.size() >= 1) {
                    // The list is never empty here, which the placeholder building in
                    // disposeToDoOrders relies on.
                    disposeToDoOrders(conn, toDoOrders);
                } else {
                    sleep(DISPOSE_TO_DO_ORDERS_SLEEP_TIME);// 没有待办工单，休眠
                }
            } catch (Exception e) {
                // Undoes what DBUtils left uncommitted on this connection before it is closed and
                // the loop retries.
                DBUtils.rollback(conn);
                log.error("费控-处理待办工单异常。", e);
            } finally {
                DBUtils.close(conn);
            }
        }
    }

    /**
     * 查询待下发的工单
     *
     * @return
     * @throws SQLException
     */
    private List<CostCtrl> getToDoOrders(Connection conn) throws SQLException {
        // Takes, for each CP_NO, the smallest eligible CR_ID and skips any CP_NO that already has
        // a status-51 order, so one CP_NO never has two issued orders at once. Rows are ordered by
        // PRI then SET_TIME.
        ResultSet rs = DBUtils.executeQuery(conn, SCAN_TO_DO_ORDERS_SQL, new Object[]{SCAN_NUM_OF_TO_DO_ORDERS});
        List<CostCtrl> toDoOrders = new ArrayList<>();
        while (rs.next())
        {
            CostCtrl expCtrl = new CostCtrl();
            expCtrl.setCrId(rs.getString("CR_ID"));
            expCtrl.setMeterId(rs.getString("METER_ID"));
            expCtrl.setAreaCode(rs.getString("AREA_CODE"));
            expCtrl.setTmnlAddr(rs.getString("TERMINAL_ADDR"));
            expCtrl.setMessAuthPara(rs.getString("MESS_AUTH_PARA"));
            expCtrl.setPortNo(rs.getString("PORT_NO"));
            expCtrl.setBaud(rs.getString("BAUD"));
            expCtrl.setStopbits(rs.getString("STOPBITS"));
            expCtrl.setParity(rs.getString("PARITY"));
            expCtrl.setByteSize(rs.getString("BYTESIZE"));
            expCtrl.setCommAddr(rs.getString("COMM_ADDR"));
            expCtrl.setTypeCmd(rs.getString("TYPE_CMD"));
            // TIME is not a stored column; the query computes it as the current time plus one day,
            // formatted yyyyMMddHHmmss.
            expCtrl.setTime(rs.getString("TIME"));
            expCtrl.setRunCount(rs.getString("RUN_COUNT"));
            expCtrl.setCpNo(rs.getString("CP_NO"));
            toDoOrders.add(expCtrl);
        }
        DBUtils.close(rs);
        return toDoOrders;
    }

    /**
     * Mark the orders as issued, cancel orders sharing the same meter and
     * put the others into the BlockingQueue for asynchronous consumption.
     *
     * @param conn
     * @param toDoOrders
     */
    public void disposeToDoOrders(Connection conn, List<CostCtrl> toDoOrders) {
        // 参数
        List<Object> params = new ArrayList<>();
        // Builds one ? placeholder per order for the IN list of the status update.
        StringBuffer wheresql = new StringBuffer();
        wheresql.append(" (");
        // key: meter id
        Map<String, List<CostCtrl>> map = new HashMap<>();
        // A single pass collects every CR_ID and groups the orders by meter id; being a HashMap,
        // orders with a null meter id share one group.
        for (CostCtrl expCtrl : toDoOrders) {
            wheresql.append(" ?,");
            params.add(expCtrl.getCrId());

            if (map.get(expCtrl.getMeterId()) == null) {
                List<CostCtrl> list = new ArrayList<>();
                list.add(expCtrl);
                map.put(expCtrl.getMeterId(), list);
            } else {
                map.get(expCtrl.getMeterId()).add(expCtrl);
            }
        }
        // Drops the trailing comma; three orders give " ( ?, ?, ?," and then " ( ?, ?, ? ) ".
        // Every order in the batch, including those cancelled below, is first marked 51.
        wheresql.deleteCharAt(wheresql.length() - 1);
        wheresql.append(" ) ");
        // 2.更新工单为“已经下发”状态
        DBUtils.executeUpdate(conn, UPDATE_TO_DO_ORDERS_RUN_STATUS_SQL + wheresql.toString(), params.toArray());
        //3、防误操作
        params.clear();
        // The second IN list holds only orders whose meter id occurs more than once in this batch.
        wheresql = new StringBuffer();
        wheresql.append(" ( ");

        Iterator<Map.Entry<String, List<CostCtrl>>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<CostCtrl>> entry = it.next();
            List<CostCtrl> list = entry.getValue();
            // With A and B on meter M and C on meter N, both A and B are cancelled and removed
            // from the list, not just the extra one; C stays.
            if (list.size() > 1) {
                for (CostCtrl expCtrl : list) {
                    wheresql.append(" ?,");
                    params.add(expCtrl.getCrId());
                    // This changes the caller's list.
                    toDoOrders.remove(expCtrl);
                }
            }
        }
        // With no duplicates this strips the trailing space of " ( " instead of a comma and leaves
        // params empty, and the check below then skips the update.
        wheresql.deleteCharAt(wheresql.length() - 1);
        wheresql.append(" ) ");
        // Each duplicate group adds at least two ids, so the size exceeds one exactly when some
        // meter id was repeated.
        if (params.size() > 1) {
            // These orders were set to 51 a moment ago on the same connection; this overwrites
            // them with 52 and the cancel memo.
            DBUtils.executeUpdate(conn, DISPOSE_REPEAT_METER_ID_ORDERS_SQL + wheresql.toString(), params.toArray());
        }
        // Queued only now, so that no consumer takes a cancelled order or finishes one before it
        // is marked issued.
        for (CostCtrl expCtrl : toDoOrders) {
            //这里停等，直到有容量为止  放入队列
            try {
                // put blocks while the queue is full, so the scan loop stalls until a consumer
                // takes an order. On interrupt the order is logged and not queued, and the loop
                // moves on to the next order.
                QueueProcessor.disposedToDoOrdersQueue.put(expCtrl);
            } catch (InterruptedException e) {
                log.error("Put CostCtrl to queue exception:", e);
            }
        }
    }

    /**
     * All exceptions, interrupts included, are logged and swallowed, so the calling loops keep
     * running.
     */
    private void sleep(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (Exception e) {
            log.error("休眠发生异常：", e);
        }
    }
}
