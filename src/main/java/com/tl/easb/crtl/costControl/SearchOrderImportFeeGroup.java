/*
 * Moves orders from the Redis list FEE:EXEC:BR_RCA_CTRLINFO into execution. Each popped JSON order
 * has its BR_RCA_CTRLINFO row marked running: status '02', platform '01', the run count raised by
 * one and a new write time. Only after that update succeeds is the order serialized onto the
 * per-terminal list FEE:GROUP:<terminal>_<PRI>, which GetTmnlFromFeeGroup drains. One connection
 * is reused inside a single Jedis session. A failed update discards the connection and returns the
 * order to the exec list.
 */
package com.tl.easb.crtl.costControl;

import com.alibaba.fastjson.JSON;
import com.ls.athena.message.redis.utils.BytesCoverUtil;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.exception.PlatformError;
import com.tl.easb.crtl.costControl.model.CostCtrl;
import com.tl.easb.utils.template.RedisOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class SearchOrderImportFeeGroup {
    static final Logger log =  Logger.getLogger(SearchOrderImportFeeGroup.class);
    /*
	 * 计费控制指令原子服务状态置位 */
    private static final String  UPDATE_TO_DO_ORDERS_RUN_STATUS_SQL  =
            " UPDATE BR_RCA_CTRLINFO A SET A.CR_STATUS = '02',"+
                    "A.CURRENT_PLATFORM='01', A.RUN_COUNT =  IFNULL(RUN_COUNT, 0) + 1 , WRITE_TIME = SYSDATE() "+"WHERE"+
                    "  shard_no = ? and A.CR_ID = ?";


    public void searchOrderAndImport(){
        RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
            @Override
            public void doWithJedis(Jedis jedis) {
                // The connection is shared by every pass of the loop and is reopened lazily after
                // a failure sets it to null.
                Connection conn=  null;
                while (true){
                    String josnStr = jedis.lpop("FEE:EXEC:BR_RCA_CTRLINFO");
                    if (josnStr == null) {
                        try {
                            // An empty exec list is polled again after ten seconds.
                            Thread.sleep(1000 * 10);
                            continue;
                        }
                        catch(InterruptedException e)
                        {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    CostCtrl ctrl =  JSON.parseObject(josnStr, CostCtrl.class);
                    PreparedStatement pstmt = null;
                    try {
                        if (conn == null) {
                            conn = DBUtils.getConnection();
                        }
                        pstmt = conn.prepareStatement(UPDATE_TO_DO_ORDERS_RUN_STATUS_SQL);
                        pstmt.setString(1,ctrl.getSHARD_NO());
                        pstmt.setString(2,ctrl.getCR_ID());
                        pstmt.execute();
                        pstmt.close();
                    } catch (SQLException | PlatformError e) {
                        log.error("update DB table exception", e);
                        DBUtils.close(pstmt);
                        DBUtils.rollback(conn);
                        DBUtils.close(conn);
                        conn = null;
                        // The order goes back on the tail of the exec queue and is retried after
                        // the poll wait.
                        jedis.rpush("FEE:EXEC:BR_RCA_CTRLINFO", josnStr);
                        StaticProcessor.sleep(1000 * 10);
                        continue;
                    }
                    // The list key combines terminal ID and PRI. GetTmnlFromFeeGroup only scans
                    // PRI suffixes 1 to 3, so an order with another PRI is stored under a key that
                    // loop never reads.
                    jedis.rpush(("FEE:GROUP:" + ctrl.getTERMINAL_ID() + "_" + ctrl.getPRI()).getBytes(), BytesCoverUtil.coverToData(ctrl));

                }
            }
        });
    }
}
