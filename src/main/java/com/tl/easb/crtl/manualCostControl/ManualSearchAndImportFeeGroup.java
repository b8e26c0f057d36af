/*
 * Moves manual orders from the Redis list FEE:MANAUL:EXEC:BR_RCA_CTRLINFO into per-terminal group
 * lists once they are marked as running in the database. Each pass pops one JSON order and updates
 * its BR_RCA_CTRLINFO_BATCH row for the same shard and CR_ID. It then pushes the serialized order
 * to FEE:MANAUL:GROUP:<terminal>_<PRI>, the key pattern GetTmnlFromFeeManualGroup scans. One
 * connection is reused across orders and dropped after an error. An empty list makes the loop wait
 * 10 seconds.
 */
package com.tl.easb.crtl.manualCostControl;

import com.alibaba.fastjson.JSON;
import com.ls.athena.message.redis.utils.BytesCoverUtil;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.exception.PlatformError;
import com.tl.easb.crtl.manualCostControl.model.ManualCostCtrl;
import com.tl.easb.utils.template.RedisOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class ManualSearchAndImportFeeGroup {
    static final Logger log = Logger.getLogger(ManualSearchAndImportFeeGroup.class);
    /**
     * The update sets the status to '02' and the platform to '01', stamps WRITE_TIME and adds one
     * to RUN_COUNT, where IFNULL turns a null count into 0, so a first run stores 1.
     */
    private static final String UPDATE_TO_DO_ORDERS_RUN_STATUS_MANUAL_SQL = " UPDATE BR_RCA_CTRLINFO_BATCH A SET A.CR_STATUS = '02',A.CURRENT_PLATFORM='01', A.RUN_COUNT =  IFNULL(RUN_COUNT, 0) + 1 , WRITE_TIME = SYSDATE() WHERE  shard_no = ? and A.CR_ID = ?";
    public void searchAndImport(){
        RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {
            @Override
            public void doWithJedis(Jedis jedis) {
                // The connection is declared outside the loop, so one connection serves every
                // order until an error clears it.
                Connection conn = null;
                while (true){
                    String josnStr = jedis.lpop("FEE:MANAUL:EXEC:BR_RCA_CTRLINFO");
                    if(josnStr == null){
                        try {
                            Thread.sleep(10000);
                            continue;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            continue;
                        }
                    }

                    ManualCostCtrl manualCtrl = JSON.parseObject(josnStr,ManualCostCtrl.class);

                    PreparedStatement pstmt = null;
                    try {
                        // 更新成执行中.
                        if (conn == null) {
                            conn = DBUtils.getConnection();
                        }
                        // A new statement is prepared for each order and closed right after it
                        // executes.
                        pstmt = conn.prepareStatement(UPDATE_TO_DO_ORDERS_RUN_STATUS_MANUAL_SQL);
                        pstmt.setString(1, manualCtrl.getSHARD_NO());
                        pstmt.setString(2, manualCtrl.getCR_ID());
                        pstmt.execute();
                        pstmt.close();
                    } catch (SQLException | PlatformError e) {
                        log.error("update DB table exception", e);
                        try {
                            if (pstmt != null) {
                                pstmt.close();
                            }
                            if (conn != null) {
                                conn.rollback();
                            }
                        } catch (SQLException e1) {
                        }
                        try {
                            if (conn != null) {
                                conn.close();
                            }
                        } catch (SQLException e1) {
                        }
                        // Clearing the field makes the next pass ask DBUtils for a new connection.
                        conn = null;
                        // The popped order goes back to the head of the exec list and is tried
                        // again on a new connection after a pause.
                        jedis.lpush("FEE:MANAUL:EXEC:BR_RCA_CTRLINFO", josnStr);
                        ManualStaticProcessor.sleep(10000);
                        continue;
                    }
                    // This point is reached only after the update succeeded, so the group lists
                    // receive only orders already marked as running; the key is built the same way
                    // GetTmnlFromFeeManualGroup builds it when it puts an order back.
                    jedis.rpush(("FEE:MANAUL:GROUP:"+manualCtrl.getTERMINAL_ID()+"_"+manualCtrl.getPRI()).getBytes(), BytesCoverUtil.coverToData(manualCtrl));
                }
            }
        });
    }
}
