/*
 * Runs two endless polling loops over the A_RCA_FK_CTRLINFO order table, each meant for its own
 * thread, and shares only the static settings and SQL strings. checkAbnormalOrders marks orders
 * that have waited too long as failed. addToDoOrders does three things each pass: it cancels
 * today's type-03 orders after the daily cutoff, cancels every order that shares a terminal and
 * switch number with another order in a locked batch, and then claims a batch of pending orders.
 * Claimed orders are marked running before the orders that survive are put on
 * HighQueueProcessor.highDisposedToDoOrdersQueue for consumers.
 */
package com.tl.easb.crtl.highCrtl;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.crtl.highCrtl.model.HighCostCtrl;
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
 * 费控工单业务处理类
 */
public class HighCostCtrlOpera {

    static final Logger log = Logger.getLogger(HighCostCtrlOpera.class);

    /**
     * 检测异常工单的休眠时间（毫秒）。
     */
    public static final long CHECK_ORDERS_ABNORMAL_SLEEP_TIME=ParamConstants.COST_CTRL_CHECK_ABNORMAL_ORDERS_SLEEP;

    /**
     * 无待处理工单时，扫描待处理工单的休眠时间（毫秒）。
     */
    public static final long DISPOSE_TO_DO_ORDERS_SLEEP_TIME=ParamConstants.COST_CTRL_DISPOSE_TO_DO_ORDERS_SLEEP;
    /**
     * 每次扫描获取的待处理工单的数量。
     */
    private static int SCAN_NUM_OF_TO_DO_ORDERS=ParamConstants.NUM_TO_DO_ORDERS;


    /**
     * 检测通信超时的工单的SQL语句，通信超时设置为：5分钟。
     */
    private static final String CHECK_ORDERS_TIMEOUT_SQL="UPDATE A_RCA_FK_CTRLINFO C " +
            "SET C.RLT_FLAG = '0'," +
            "C.FAIL_TYPE = '2'," +
            "C.FAIL_MEMO = '通信超时'," +
            "C.WRITE_TIME = SYSDATE, " +
            "C.CR_STATUS = '3' " +
            "WHERE (TIMESTAMPDIFF(SECOND, C.UP_TIME, SYSDATE) / 86400) * 24 * 60 >= 5 " +
            "AND  C.CR_STATUS = '0'";

    /**
     * Order timeout is measured from SG_TIME, while the 5-minute rule uses UP_TIME. The WHERE
     * expression turns seconds into minutes: for 1800 seconds, 1800 / 86400 * 24 * 60 = 30, so the
     * row matches. It also sets CURRENT_PLATFORM to '03' and refreshes UP_TIME instead of
     * WRITE_TIME.
     */
    private static final String CHECK_ORDERS_30_TIMEOUT_SQL="UPDATE A_RCA_FK_CTRLINFO C " +
            "SET C.RLT_FLAG = '0'," +
            "C.FAIL_TYPE = '5'," +
            "C.FAIL_MEMO = '工单超时'," +
            "C.UP_TIME = SYSDATE, " +
            "C.CR_STATUS = '3'," +
            "C.CURRENT_PLATFORM='03' " +
            "WHERE (TIMESTAMPDIFF(SECOND, C.SG_TIME, SYSDATE) / 86400) * 24 * 60 >= 30 " +
            "AND  C.CR_STATUS = '0'";


    /**
     * Builds today's date plus the string 15:30:00 and compares SYSDATE with it. From that time
     * until midnight, every still-pending (status '0') order of type '03' becomes failed with
     * FAIL_TYPE '6'.
     */
    private static final String CHECK_ORDERS_TIMEEND_SQL=
            "UPDATE A_RCA_FK_CTRLINFO C " +
            " SET C.RLT_FLAG   = '0', "+
            " C.FAIL_TYPE = '6', "+
            " C.CR_STATUS = '3',"+
            " C.FAIL_MEMO  = '停电命令无效'" +
            " ,C.UP_TIME = SYSDATE" +
            " WHERE C.CR_STATUS = '0' AND C.TYPE_CODE = '03'" +
            " AND SYSDATE >= to_date(to_char(sysdate, 'yyyymmdd') || ' 15:30:00',  'yyyymmdd hh24:mi:ss')";

    /**
     * 获取待处理工单的SQL语句。
     */
    private static final String SCAN_TO_DO_ORDERS_SQL = "SELECT * FROM (SELECT CR_BATCH_NO,CR_ID, CP_NO, ORG_NO, CONS_NO," +
            " NAME, TYPE_CODE, PLAN_EXEC_DATE, SG_TIME, SYS_USER_NO,SYS_USER_NAME," +
            "USER_COMPUTER,IP_ADDR, CHECK_CODE," +
            "TERMINAL_ID,SWITCH_NO,RLT_FLAG,FAIL_TYPE,FAIL_MEMO,UP_TIME, MEMO, CR_STATUS ," +
            "RUN_COUNT,UP_FLAG, WRITE_TIME,TERMINAL_ADDR,AREA_CODE" +
            "   FROM A_RCA_FK_CTRLINFO A WHERE A.CR_ID IN ("+
            "SELECT C.CR_ID FROM A_RCA_FK_CTRLINFO C "+
            "WHERE C.CR_STATUS in ('0', '4') and RUN_COUNT<3 AND NOT EXISTS "+
            " (SELECT 1  FROM A_RCA_FK_CTRLINFO B "+
            "WHERE C.CP_NO = B.CP_NO  AND B.RLT_FLAG = '1') "+
            ") ORDER BY SG_TIME) T "+
            "WHERE ROWNUM <= ?";

    /**
     * 获取待处理工单的SQL语句（最多100条，加锁）。
     */
    private static final String SCAN_TO_DO_ORDERS_SQL_100 = "SELECT CR_BATCH_NO,CR_ID, CP_NO, ORG_NO, CONS_NO," +
            " NAME, TYPE_CODE, PLAN_EXEC_DATE, SG_TIME, SYS_USER_NO,SYS_USER_NAME," +
            "USER_COMPUTER,IP_ADDR, CHECK_CODE," +
            "TERMINAL_ID,SWITCH_NO,RLT_FLAG,FAIL_TYPE,FAIL_MEMO,UP_TIME, MEMO, CR_STATUS ," +
            "RUN_COUNT,UP_FLAG, WRITE_TIME,TERMINAL_ADDR,AREA_CODE" +
            "   FROM A_RCA_FK_CTRLINFO A WHERE A.CR_ID IN ("+
            "SELECT C.CR_ID FROM A_RCA_FK_CTRLINFO C "+
            "WHERE C.CR_STATUS in ('0', '4') and RUN_COUNT<3 AND NOT EXISTS "+
            " (SELECT 1  FROM A_RCA_FK_CTRLINFO B "+
            "WHERE C.CP_NO = B.CP_NO  AND B.RLT_FLAG = '1') "+
            ") AND ROWNUM <= 100 "+
            "ORDER BY SG_TIME for update";

    /**
     * 更新待处理工单的SQL语句。
     */
    private static final String UPDATE_TO_DO_ORDERS_RUN_STATUS_SQL = "UPDATE A_RCA_FK_CTRLINFO A  " +
            "SET A.CR_STATUS = '2',   A.RUN_COUNT  = NVL(RUN_COUNT, 0) + 1 ,A.CURRENT_PLATFORM='01' " +
            "WHERE A.CR_ID IN ";

    /**
     * 处理同一时刻同一终端的同一轮次多条费控指令为 fail。
     */
    private static final String DISPOSE_REPEAT_METER_ID_ORDERS_SQL=" UPDATE A_RCA_FK_CTRLINFO " +
            "SET RLT_FLAG = '0',FAIL_TYPE='7', FAIL_MEMO = '同一时刻的同一终端的同一轮次操作不允许执行多条费控指令，费控指令取消。', UP_TIME = SYSDATE, CR_STATUS = '3' WHERE CR_ID IN ";


    /**
     * Never returns. Each pass opens a new connection, closes it in finally and then sleeps, so
     * the check period is kept even when the updates throw.
     */
    public void checkAbnormalOrders(){
        while(true){
            Connection conn=null;
            try{
                conn= DBUtils.getConnection();
                // The 5-minute update runs first. Both updates only match CR_STATUS '0' and both
                // set it to '3', so a row that qualifies for both is recorded as a communication
                // timeout. For example, a row with UP_TIME 6 minutes ago and SG_TIME 40 minutes
                // ago gets FAIL_TYPE '2', not '5'.
                checkOrdersTimeout(conn);
            }catch (Exception e){
                log.error("费控-检测工单是否超时发生异常。",e);
            }finally{
                DBUtils.close(conn);
                //控制检测周期
                sleep(CHECK_ORDERS_ABNORMAL_SLEEP_TIME);
            }
        }
    }

    /**
     * 检测并处理超时的工单。
     * @param conn 数据库连接对象
     */
    private void checkOrdersTimeout(Connection conn){
        //5分钟,终端没有回执，置为通信超时
        DBUtils.executeUpdate(conn,CHECK_ORDERS_TIMEOUT_SQL, new Object[]{});
        //工单30分钟后没有处理，置为工单超时
        DBUtils.executeUpdate(conn, CHECK_ORDERS_30_TIMEOUT_SQL, new Object[]{});
     }

    /**
     * 检测时间点
     * @param conn 数据库连接对象
     */
    private void checkOrdersTimeEnd(Connection conn){

        // Runs before either scan in addToDoOrders. Orders moved to status '3' here drop out of
        // both scans, which only read statuses '0' and '4'.
        DBUtils.executeUpdate(conn,CHECK_ORDERS_TIMEEND_SQL, new Object[]{});

    }

    /**
     * 扫描并将待处理工单加入到待处理工单队列。
     */
    public void addToDoOrders(){
        // Each pass uses one connection for the cutoff update, the duplicate cancel and the claim,
        // in that order. The duplicate cancel must come before the claim so that cancelled orders
        // are no longer status '0' or '4' when getToDoOrders reads them.
        while(true){
            Connection conn=null;
            try{
                conn= DBUtils.getConnection();
                //每天15：30分后将停电命令置为无效
                checkOrdersTimeEnd(conn);
                //扫描所有待处理工单并做处理 错误代码7
                List<HighCostCtrl> expCtrlList=getAllToDoOrders(conn);
                // The sleep in the else branch only runs when the locked scan finds nothing. In
                // that case the pass still goes on to the claim scan, so a fully idle pass sleeps
                // twice.
                if(expCtrlList.size()>=1){
                    removeToDoOrders(conn,expCtrlList);
                }else{
                    sleep(DISPOSE_TO_DO_ORDERS_SLEEP_TIME);
                }

                //扫描指定数量待处理的费控工单
                List<HighCostCtrl> toDoOrdersList = getToDoOrders(conn);
                if (toDoOrdersList.size() >= 1) {
                    disposeToDoOrders(conn,toDoOrdersList);
                }else{
                    sleep(DISPOSE_TO_DO_ORDERS_SLEEP_TIME);
                }

            }catch (Exception e){
                // The catch asks for a rollback, and finally then closes the connection. Neither
                // branch sleeps, so after a failure the loop starts the next pass at once.
                DBUtils.rollback(conn);
                log.error("费控-处理待办工单异常。",e);
            }finally {
                DBUtils.close(conn);
            }
        }
    }

    /**
     * 扫描所有的待处理工单。
     */
    private List<HighCostCtrl> getAllToDoOrders(Connection conn)  throws SQLException {
        // Selects orders with status '0' or '4' and RUN_COUNT below 3, skipping any CP_NO that
        // already has a row with RLT_FLAG '1', and locks them FOR UPDATE. Here ROWNUM <= 100 sits
        // in the same query block as ORDER BY, so Oracle caps the rows first and sorts those 100
        // afterwards. SCAN_TO_DO_ORDERS_SQL instead sorts inside a subquery before limiting.
        ResultSet rs = DBUtils.executeQuery(conn, SCAN_TO_DO_ORDERS_SQL_100, new Object[]{});
        List<HighCostCtrl> toDoOrders = new ArrayList<>();
        // Every column, including RUN_COUNT and the time columns, is copied as a string into a new
        // HighCostCtrl, so the list keeps the query's SG_TIME order.
        while (rs.next()) {
            HighCostCtrl expCtrl = new HighCostCtrl();


            expCtrl.setCrBatchNo(rs.getString("CR_BATCH_NO"));

            expCtrl.setCrId(rs.getString("CR_ID"));
            expCtrl.setCpNo(rs.getString("CP_NO"));
            expCtrl.setOrgNo(rs.getString("ORG_NO"));

            expCtrl.setConsNo(rs.getString("CONS_NO"));
            expCtrl.setName(rs.getString("NAME"));
            expCtrl.setTypeCode(rs.getString("TYPE_CODE"));

            expCtrl.setPlanExecDate(rs.getString("PLAN_EXEC_DATE"));
            expCtrl.setSgTime(rs.getString("SG_TIME"));
            expCtrl.setSysUserNo(rs.getString("SYS_USER_NO"));
            expCtrl.setSysUserName(rs.getString("SYS_USER_NAME"));
            expCtrl.setUserComputer(rs.getString("USER_COMPUTER"));
            expCtrl.setIpAddr(rs.getString("IP_ADDR"));
            expCtrl.setCheckCode(rs.getString("CHECK_CODE"));

            expCtrl.setTerminalId(rs.getString("TERMINAL_ID"));
            expCtrl.setSwitchNo(rs.getString("SWITCH_NO"));
            expCtrl.setRltFlag(rs.getString("RLT_FLAG"));
            expCtrl.setFailType(rs.getString("FAIL_TYPE"));
            expCtrl.setFailMemo(rs.getString("FAIL_MEMO"));
            expCtrl.setUpTime(rs.getString("UP_TIME"));
            expCtrl.setMemo(rs.getString("MEMO"));
            expCtrl.setCrStatus(rs.getString("CR_STATUS"));
            expCtrl.setRunCount(rs.getString("RUN_COUNT"));
            expCtrl.setUpFlag(rs.getString("UP_FLAG"));
            expCtrl.setWriteTime(rs.getString("WRITE_TIME"));
            expCtrl.setTerminalAddr(rs.getString("TERMINAL_ADDR"));
            expCtrl.setAreaCode(rs.getString("AREA_CODE"));
            toDoOrders.add(expCtrl);
        }
        DBUtils.close(rs);
        return toDoOrders;
    }
    /**
     * 扫描当前时刻一定数量的待处理工单。
     */
    private List<HighCostCtrl> getToDoOrders(Connection conn) throws SQLException {
        // The bound value is the ROWNUM limit, applied to the orders sorted by SG_TIME.
        ResultSet rs = DBUtils.executeQuery(conn, SCAN_TO_DO_ORDERS_SQL, new Object[]{SCAN_NUM_OF_TO_DO_ORDERS});
        List<HighCostCtrl> toDoOrders = new ArrayList<>();
        // Uses the same column-by-column mapping as getAllToDoOrders. Any change to the column
        // list must be made in both SQL strings and both loops.
        while (rs.next()) {
            HighCostCtrl expCtrl = new HighCostCtrl();


            expCtrl.setCrBatchNo(rs.getString("CR_BATCH_NO"));

            expCtrl.setCrId(rs.getString("CR_ID"));
            expCtrl.setCpNo(rs.getString("CP_NO"));
            expCtrl.setOrgNo(rs.getString("ORG_NO"));

            expCtrl.setConsNo(rs.getString("CONS_NO"));
            expCtrl.setName(rs.getString("NAME"));
            expCtrl.setTypeCode(rs.getString("TYPE_CODE"));

            expCtrl.setPlanExecDate(rs.getString("PLAN_EXEC_DATE"));
            expCtrl.setSgTime(rs.getString("SG_TIME"));
            expCtrl.setSysUserNo(rs.getString("SYS_USER_NO"));
            expCtrl.setSysUserName(rs.getString("SYS_USER_NAME"));
            expCtrl.setUserComputer(rs.getString("USER_COMPUTER"));
            expCtrl.setIpAddr(rs.getString("IP_ADDR"));
            expCtrl.setCheckCode(rs.getString("CHECK_CODE"));

            expCtrl.setTerminalId(rs.getString("TERMINAL_ID"));
            expCtrl.setSwitchNo(rs.getString("SWITCH_NO"));
            expCtrl.setRltFlag(rs.getString("RLT_FLAG"));
            expCtrl.setFailType(rs.getString("FAIL_TYPE"));
            expCtrl.setFailMemo(rs.getString("FAIL_MEMO"));
            expCtrl.setUpTime(rs.getString("UP_TIME"));
            expCtrl.setMemo(rs.getString("MEMO"));
            expCtrl.setCrStatus(rs.getString("CR_STATUS"));
            expCtrl.setRunCount(rs.getString("RUN_COUNT"));
            expCtrl.setUpFlag(rs.getString("UP_FLAG"));
            expCtrl.setWriteTime(rs.getString("WRITE_TIME"));
            expCtrl.setTerminalAddr(rs.getString("TERMINAL_ADDR"));
            expCtrl.setAreaCode(rs.getString("AREA_CODE"));
            toDoOrders.add(expCtrl);
        }
        DBUtils.close(rs);
        return toDoOrders;
    }
    //需要处理的指令，去除同一终端同一轮次有多条指令的情况
    public void removeToDoOrders(Connection conn,List<HighCostCtrl> toDoOrders) {
        // Groups the batch by the key terminalId + "_" + switchNo (a null part becomes the text
        // "null") and cancels every member of any group with two or more orders. For example, A
        // and B on T1/1 and C on T2/1 give params [A, B] and the clause " ( ?, ? ) ", so A and B
        // get FAIL_TYPE '7' and C is left alone.
        List<Object> params = new ArrayList<>();
        StringBuffer wheresql = new StringBuffer();
        Map<String,List<HighCostCtrl>> map=new HashMap<>();
        for (HighCostCtrl expCtrl : toDoOrders) {



            if (map.get(expCtrl.getTerminalId()+"_"+expCtrl.getSwitchNo()) ==null) {
                List<HighCostCtrl> list=new ArrayList<>();
                list.add(expCtrl);
                map.put(expCtrl.getTerminalId()+"_"+expCtrl.getSwitchNo(),list);
            }else{
                map.get(expCtrl.getTerminalId()+"_"+expCtrl.getSwitchNo()).add(expCtrl);
            }
        }
        wheresql.append(" (");
        for(Iterator<Map.Entry<String,List<HighCostCtrl>>> it = map.entrySet().iterator(); it.hasNext();){
            Map.Entry<String,List<HighCostCtrl>> entry =  it.next();
            List<HighCostCtrl> list=entry.getValue();
            if (list.size()>1) {
                for (HighCostCtrl expCtrl : list) {
                    wheresql.append(" ?,");
                    params.add(expCtrl.getCrId());
                }

            }
        }
        // Removes the trailing comma. When no group had duplicates, it removes the "(" instead,
        // but the update below is then skipped.
        wheresql.deleteCharAt(wheresql.length()-1);
        wheresql.append(" ) ");

        // Ids are added only from groups of size two or more, so params holds either none or at
        // least two. This test therefore means "some duplicate exists".
        if (params.size()>1) {
            DBUtils.executeUpdate(conn,
                    new StringBuilder(DISPOSE_REPEAT_METER_ID_ORDERS_SQL).append(wheresql.toString()).toString(),
                    params.toArray());
        }
    }
    //将工单放入待处理队列并置为执行中，同一终端同一轮次的多条指令取消
    public void disposeToDoOrders(Connection conn,List<HighCostCtrl> toDoOrders) {
        // Works in two steps over one batch. First every order is set to status '2', RUN_COUNT + 1
        // and platform '01'. Then the duplicate groups are cancelled and removed from the list.
        // With A and B sharing a key and C alone, all three are first marked running, then A and B
        // become '3', and only C is queued.
        List<Object> params = new ArrayList<>();
        StringBuffer wheresql = new StringBuffer();
        wheresql.append(" (");
        Map<String,List<HighCostCtrl>> map=new HashMap<>();
        for (HighCostCtrl expCtrl : toDoOrders) {
            // Every id in the batch goes into the first clause, including the ones about to be
            // cancelled. This way they all get RUN_COUNT incremented and leave statuses '0' and
            // '4'.
            wheresql.append(" ?,");
            params.add(expCtrl.getCrId());


            if (map.get(expCtrl.getTerminalId()+"_"+expCtrl.getSwitchNo()) ==null) {
                List<HighCostCtrl> list=new ArrayList<>();
                list.add(expCtrl);
                map.put(expCtrl.getTerminalId()+"_"+expCtrl.getSwitchNo(),list);
            }else{
                map.get(expCtrl.getTerminalId()+"_"+expCtrl.getSwitchNo()).add(expCtrl);
            }
        }
        wheresql.deleteCharAt(wheresql.length()-1);
        wheresql.append(" ) ");
        DBUtils.executeUpdate(conn,
                new StringBuilder(UPDATE_TO_DO_ORDERS_RUN_STATUS_SQL).append(wheresql.toString()).toString(),
                params.toArray());

        params.clear();
        wheresql = new StringBuffer();
        wheresql.append(" ( ");
        for(Iterator<Map.Entry<String,List<HighCostCtrl>>> it = map.entrySet().iterator(); it.hasNext();){
            Map.Entry<String,List<HighCostCtrl>> entry =  it.next();
            List<HighCostCtrl> list=entry.getValue();
            if (list.size()>1) {
                for (HighCostCtrl expCtrl : list) {
                    wheresql.append(" ?,");
                    params.add(expCtrl.getCrId());
                    // Removes the cancelled order from the caller's list itself, so the queueing
                    // loop below skips it and the caller sees the shortened list.
                    toDoOrders.remove(expCtrl);
                }
            }
        }
        wheresql.deleteCharAt(wheresql.length()-1);
        wheresql.append(" ) ");

        // As in removeToDoOrders, params holds either none or at least two ids.
        if (params.size()>1) {
            DBUtils.executeUpdate(conn,
                    new StringBuilder(DISPOSE_REPEAT_METER_ID_ORDERS_SQL).append(wheresql.toString()).toString(),
                    params.toArray());
        }
        // Queued only now, so that no consumer takes a cancelled order or finishes one before it
        // is marked running.
        for (HighCostCtrl expCtrl : toDoOrders) {
            try {
                // If put is interrupted, the order is only logged. It stays at status '2' in the
                // table without having been queued.
                HighQueueProcessor.highDisposedToDoOrdersQueue.put(expCtrl);
            } catch (InterruptedException e) {
                log.error("Put CostCtrl to queue exception:",e);
            }
        }
    }



    /**
     * Any exception, including an interruption, is logged and ends the sleep early, so the calling
     * loop just carries on.
     */
    private void sleep(long millis){
        try{
            TimeUnit.MILLISECONDS.sleep(millis);
        }catch (Exception e){
            log.error("休眠发生异常：",e);
        }
    }


}
