/*
 * Handles an archive-change message for one terminal. It parses the message JSON into a terminal
 * id and shard number, and passes them to two ArchivesChangeUtils lookups whose rows are saved
 * through operateBzData. When the switch is on, a third lookup feeds OTS writes in batches of 200.
 * doCanFinish runs the whole flow on one JDBC connection and closes it in the finally block.
 * R_TMNL_PROFILE_ALL is touched only when a step throws; the terminal's rows are then set to
 * status 2, and a successful run leaves the status as it was.
 */
package com.ls.athena.archiveschg;

import com.alibaba.fastjson.JSON;
import com.ls.athena.core.MessageContext;
import com.ls.athena.core.basic.UnsettledMessageProcessor;
import com.ls.athena.ots.OtsUtil;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.common.dataCatch.bz.bo.ObjectBz;
import com.ls.pf.common.dataCath.bz.service.IOperateBzData;
import com.tl.eas.dataprocess.archiveschg.beans.ArchivesChgObject;
import com.tl.easb.utils.PropertyUtils;
import com.tl.easb.utils.SpringUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ArchivesChangeAllProcessor extends UnsettledMessageProcessor {
    private static final Logger logger = Logger.getLogger(ArchivesChangeAllProcessor.class);
     /**
      * Read once when the class loads. Only the value 1 turns the OTS write on; any other value
      * skips it.
      */
     private static final int WRITE_OTS_ON_OFF = PropertyUtils.getIntValue("WRITE.OTS.ON.OFF");
     
     /**
      * Parameters are bound by position: terminal id as CHG_OBJ_ID first, shard number second.
      * This matches the two entries of the list built in doCanFinish.
      */
     private static final String UPDATE_R_TMNL_PROFILE_ALL = " UPDATE R_TMNL_PROFILE_ALL SET D_STATUS='2' WHERE CHG_OBJ_ID = ? AND SHARD_NO = ? ";
    
     private static IOperateBzData operateBzData = null;
    
    static {
        // Fetched from the Spring context once in the static initializer and shared by every
        // instance. The bean must be available when this class is first loaded.
        operateBzData = (IOperateBzData) SpringUtils.getBean("operateBzData");
    }

    protected boolean doCanProcess(MessageContext context) throws Exception {
        // Accepts every message; content is filtered by type in doCanFinish.
        return true;
    }
    
    /**
     * Returns true for processed messages, for content that is not an ArchivesChgObject, and for
     * caught failures. If the JSON parse or getConnection throws, the exception leaves the method
     * once the finally block has run.
     */
    protected boolean doCanFinish(MessageContext context) throws Exception {
        Connection con = null;
        try {
            Object obj = context.getContent();
            if (obj instanceof ArchivesChgObject) {
                String jsonStr = ((ArchivesChgObject) obj).getJSONString();
                logger.info("Receive archive change JSON Strng:" + jsonStr);
                ArchivesObject2 archivesObject2 = JSON.parseObject(jsonStr, ArchivesObject2.class);
                String terminalId = archivesObject2.getTERMINAL_ID();
                String shardNo = archivesObject2.getSHARD_NO();
                con = DBUtils.getConnection();
                // Position matters: index 0 is the terminal id and index 1 the shard number. The
                // lookups and updateProfile read the list by index.
                List<String> saveList = new ArrayList<String>();
                saveList.add(terminalId);
                saveList.add(shardNo);
                try {
                    List<ObjectBz> list = ArchivesChangeUtils.getTerminalInfo(con, saveList);
                    // A null or empty result only logs and skips the save, so the SQR and OTS
                    // steps still run.
                    if (null == list || list.size()==0) {
                        logger.info("no data for add!!!");
                    } else {
                        logger.info("list.size:" + list.size());
                        operateBzData.saveObj(list);
                        logger.info("save redis success!!!!!");
                    }
                    
                    
                    List<ObjectBz> listSQR = ArchivesChangeUtils.getTerminalInfoSQR(con, saveList);
                    if (null == listSQR || listSQR.size()==0) {
                        logger.info("no SQRdata for add!!!");
                    } else {
                        logger.info("listSQR.size:" + listSQR.size());
                        operateBzData.saveObjSQR(listSQR);
                        logger.info("save SQRredis success!!!!!");
                    }
                   //写入OTS
                    if (WRITE_OTS_ON_OFF == 1) {
                        List<Map<String, String>> maplist = ArchivesChangeUtils.getListToOts(con, saveList);
                        //   写入OTS数据库，每批200条
                        int i = 0;
                        // Writes the full batches of 200. For 450 rows, 450 / 200 = 2 batches
                        // cover indexes 0-199 and 200-399, leaving i at 2 for the remainder step.
                        for (; i < (maplist.size() / 200);) {
                            logger.info("listOts.size()：" + maplist.size());
                            OtsUtil.putOts("dim_dayread_archives", maplist.subList(i * 200, 200 + i * 200));
                            logger.info("WRITE OTS SUCCESS!!!!!");
                            i++;
                        }
                        // Sends the rest when the size is not a multiple of 200. For 450 rows, 450
                        // % 200 = 50, so subList(400, 450) is written; 400 rows need no extra
                        // batch, and an empty list writes nothing.
                        if ((maplist.size() % 200) > 0) {
                            logger.info("listOts.size()：" + maplist.size());
                            OtsUtil.putOts("dim_dayread_archives", maplist.subList(i * 200, maplist.size()));
                            logger.info("WRITE OTS SUCCESS!!!!!");
                        }
                    }
                }catch (Exception e) {
                    // A failure in any lookup, save or OTS write skips the remaining steps and
                    // leads to the status 2 update below.
                    logger.error("Update ALL archives error:", e);
                    
                    //--------状态标志更新
                    updateProfile(con, saveList);
                }
            }
        } finally {
            if (con != null) {
                DBUtils.close(con);
            }
        }
        
        return true;
    }
    private static void updateProfile(Connection con, List<String> list) {
        // Sets D_STATUS to 2 on every row matching the terminal id and shard, whatever their
        // current status, and logs how many rows changed.
        int rs = DBUtils.executeUpdate(con, UPDATE_R_TMNL_PROFILE_ALL,new String[] {list.get(0), list.get(1)});
        logger.info("rs=" + rs + "  更新R_TMNL_PROFILE_ALL表：terminal=" + list.get(0) + "  shard_no=" + list.get(1));
    }
}
