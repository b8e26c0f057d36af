/*
 * Runs two endless background loops over cost-control orders. monitorCancelFee pops JSON orders
 * from the Redis list FEE:CANCEL:BR_RCA_CTRLINFO, pausing one second when the list is empty, and
 * parses each into a CostCtrl. monitorTimeOut runs a fixed timeout sweep against BR_RCA_CTRLINFO
 * every ten seconds on a connection it keeps across passes. That connection is reset after a
 * PlatformError.
 */
package com.tl.easb.crtl.costControl;

import com.alibaba.fastjson.JSON;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.exception.PlatformError;
import com.tl.easb.crtl.costControl.model.CostCtrl;
import com.tl.easb.utils.template.RedisOperation;

import java.sql.Connection;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class MonitorOrder {
    static final Logger log =  Logger.getLogger(MonitorOrder.class);
    /*
     * 超过一小时的工单关闭-跑数SQL */
        public static  final String  CHECK_ORDERS_60_TIMEOUT_SQL  =  "UPDATE BR_RCA_CTRLINFO  C                         SET C.RLT_FLAG = (                                \tCASE                                           \tWHEN C.RLT_FLAG IS NULL THEN                   \t\t'0'                                        \tELSE                                           \t\tC.RLT_FLAG                                 \tEND                                            ),                                                 C.FAIL_MEMO = (                                  \tCASE                                           \tWHEN C.CR_STATUS IN ('01', '02') THEN          \t\t'\u5de5\u5355\u8d85\u8fc7\u4e00\u5c0f\u65f6'                           \tELSE                                           \t\tC.FAIL_MEMO                                \tEND                                            ),                                                 C.CR_STATUS = (                                  \tCASE                                           \tWHEN C.CR_STATUS IN ('01', '02') THEN          \t\t'04'                                       \tELSE                                           \t\tC.CR_STATUS                                \tEND                                            ),                                                 C.CURRENT_PLATFORM = '03',                        C.WRITE_TIME = sysdate()                         WHERE                                             \t(TIMESTAMPDIFF(SECOND, C.SG_TIME, SYSDATE()) / 86400) * 24 * 60 >= 60        AND C.CR_STATUS NOT IN ('05')    AND (                                             \tC.CURRENT_PLATFORM IS NULL                     \tOR C.CURRENT_PLATFORM = '01'                   )                                                 AND C.SG_TIME >= sysdate() - INTERVAL 1 DAY    and shard_no = C.SHARD_NO                ";

    /**
     * Each call blocks forever inside one Jedis session, so it needs its own thread.
     */
    public void monitorCancelFee(){
        RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
            @Override
            public void doWithJedis(Jedis jedis) {
                while (true){
                    // lpop returns null both for an empty list and for a missing key, and both
                    // cases take the one-second pause.
                    String josnStr = jedis.lpop("FEE:CANCEL:BR_RCA_CTRLINFO");
                    if (josnStr == null) {
                        try {
                            Thread.sleep(1000 * 1);
                            continue;
                        }
                        catch(InterruptedException e)
                        {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    // The parsed order is not passed anywhere further in this loop.
                    CostCtrl ctrl = JSON.parseObject(josnStr, CostCtrl.class);

                }
            }
        });
    }

    /**
     * Sweeps BR_RCA_CTRLINFO with CHECK_ORDERS_60_TIMEOUT_SQL: every matched row gets
     * CURRENT_PLATFORM '03' and a new WRITE_TIME, RLT_FLAG becomes '0' only where it was null, and
     * rows in status '01' or '02' at least an hour past SG_TIME and within the last day are moved
     * to '04' with a fail memo.
     */
    public void monitorTimeOut(){
        // The connection is opened lazily and reused across sweeps until a PlatformError discards
        // it.
        Connection conn =null;
        while (true){
            try {
                // The sleep comes first, so the first sweep runs ten seconds after the method
                // starts.
                Thread.sleep(1000 * 10);
                if (conn == null) {
                    conn = DBUtils.getConnection();
                }
                DBUtils.executeUpdate(conn,CHECK_ORDERS_60_TIMEOUT_SQL);
            } catch (PlatformError e) {
                DBUtils.rollback(conn);
                DBUtils.close(conn);
                conn = null;
                log.error("update timeout to db table execption ",e);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
