/*
 * Reads terminal records from the database and, for each one, builds an ObjectBz holding the
 * terminal's identity plus maps of measuring points, meter addresses, user flags, per-point meter
 * attributes and total groups, then hands it to ThreeMeterRedisDocHelp.saveObj. runInPage starts
 * the work on a new thread, and a class-wide flag lets only one sync run at a time.
 * startAllDocSync walks the terminal query and, for each row, runs further queries keyed on that
 * row's CP_NO, all on one shared connection. createStatement and executeQuery turn SQLException
 * into RuntimeException, and the per-row catch prints failures and moves on, so one bad terminal
 * does not stop the rest.
 */
package com.tl.easb.threeMeter.recordsync;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.common.dataCatch.bz.bo.ObjectBz;
import com.ls.pf.common.dataCath.bz.service.impl.OperateBzData;
import com.tl.easb.eventgather.PageRunnable;
import com.tl.easb.utils.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class ThreeMeterDocRecordSyncExec implements PageRunnable {

    /**
     * Joins an attribute name to a point index; for example "ADDR" + "#" + "3" gives the key
     * "ADDR#3".
     */
    private static final String SEPARATOR = "#";
    /**
     * Volatile because it is reset in a finally block outside the lock, and the next thread reads
     * it inside the synchronized block.
     */
    private static volatile boolean isRunning = false;
    /**
     * One row per terminal run record with area code 4101. ORG_NO and PROTOCOL_ID come from the
     * first matching row of R_CP and R_TMNL_MODEL (ROWNUM=1), so a missing match gives null rather
     * than dropping the terminal.
     */
    static final String sqlTMNL = "SELECT (SELECT CP.ORG_NO FROM R_CP CP WHERE CP.CP_NO = RUN.CP_NO AND ROWNUM=1)ORG_NO,                                      RUN.TERMINAL_ID,                                                                                                         RUN.CP_NO,                                                                                                               RUN.TERMINAL_ADDR,                                                                                                       RUN.AREA_CODE,                                                                                                           (SELECT MD.PROTOCOL_ID FRom R_TMNL_MODEL MD WHERE RUN.RTUMODEL_ID = MD.RTUMODEL_ID AND ROWNUM=1)PROTOCOL_ID         FROM  R_TMNL_RUN RUN                                                                                                     WHERE AREA_CODE=4101 /*AND TERMINAL_ADDR IN('4061','4384') */                                                               ORDER BY ORG_NO,                                                                                                                  RUN.TERMINAL_ID,                                                                                                         RUN.CP_NO,                                                                                                               RUN.TERMINAL_ADDR,             RUN.AREA_CODE";
    /**
     * Takes one bound parameter, the CP_NO. It lists every P_MPED row of that cp number,
     * outer-joined (+) to collection object, meter and meter model/protocol, so a point with no
     * meter still appears with null address, baud and so on.
     */
    static final String sqlMped = "\twith rm as                                                (select m.name,                                                  m.protocol_id,                                           m.baud,                                                  m.bytesize,                                              m.parity,                                                m.stopbits,                                              m.ammmodel_id,                                           n.name           as protocol_name,                       n.protocol_value                                    from R_METER_MODEL m, R_PROTOCOL n                      where m.protocol_id = n.protocol_id)                  select rlt.Important     as Important,                          rlt.USERFLAG      as USERFLAG,                           rlt.comm_addr1    as comm_addr1,                         rm.name           as name,                               rlt.ammmodel_id   as ammmodel_id,                        rlt.mped_id       as mped_id,                            rlt.mped_index    as mped_index,                         rm.protocol_id    as protocol_id,                        rm.baud           as baud,                               rm.bytesize       as bytesize,                           rm.parity         as parity,                             rm.stopbits       as stopbits,                           rlt.port_no       as port_no,                            rm.protocol_name  as protocol_name,                      rm.protocol_value as protocol_value                 from (select a.meter_index,                                           a.Important,                                             a.USERFLAG,                                              a.mped_index,                                            a.mped_id,                                               a.cp_no,                                                 BB.PORT_NO,                                              BB.comm_addr1,                                           BB.ammmodel_id,                                          BB.coll_obj_id,                                          BB.cp_no,                                                BB.meter_id                                         from (select                                                          ro.PORT_NO,                                              b.comm_addr1,                                            b.ammmodel_id,                                           ro.coll_obj_id,                                          ro.cp_no,                                                ro.meter_id                                         from C_METER         b,                                       C_METER_MP_RELA c,                                       R_COLL_OBJ      ro                                 where c.meter_id = b.meter_id                              and b.meter_id = ro.meter_id) BB,                    P_MPED a                                           where a.mped_id = bb.coll_obj_id(+)                        and a.cp_no = ?) rlt,                                rm                                                 where rlt.ammmodel_id = rm.ammmodel_id(+)           ";
    /**
     * Total groups of one cp number; takes one bound parameter.
     */
    static final String sqlTOTAL = " SELECT TOTAL_ID, TOTAL_INDEX FROM P_TOTAL WHERE CP_NO = ? ";
    /**
     * Point with MPED_INDEX 1 of one cp number, used when the main point query left point 1's user
     * flag empty; the hint names an index on P_MPED.
     */
    static final String sqlMpedIndex1 = " SELECT /*+ index(P_MPED LOC_P_MPED_CP_NO)*/MPED_ID, MPED_INDEX, USERFLAG FROM P_MPED WHERE MPED_INDEX=1 and  CP_NO = ?";

    /**
     * Returns at once and ignores args; the sync runs on the new thread.
     */
    @Override
    public void runInPage(String[] args) {
        Thread t = new Thread() {
            @Override
            public void run() {
                // Check and set happen under the class lock, so of two threads started together
                // only one passes; the other returns silently without syncing.
                synchronized (ThreeMeterDocRecordSyncExec.class) {
                    if (isRunning) {
                        return;
                    }
                    isRunning = true;
                }
                System.out.println("四表合一档案全部同步到reids 开始");
                // A new helper for each run; it is the only receiver of the built objects.
                ThreeMeterRedisDocHelp operateBzHelp = new ThreeMeterRedisDocHelp();

                Connection cnn = null;
                try {
                    // One connection serves the whole run; every statement in startAllDocSync is
                    // prepared on it.
                    cnn = DBUtils.getConnection();
                    startAllDocSync(cnn, operateBzHelp);
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    // The flag is cleared in finally, so a later run can start even if this one
                    // failed. That includes a RuntimeException, such as a failed connection, which
                    // the SQLException handler above does not catch.
                    isRunning = false;
                    DBUtils.close(cnn);
                }

                System.out.println("四表合一档案全部同步到reids 结束");
            }
        };
        t.start();
    }

    /**
     * Builds a Spring context from the listed files and fetches the operateBzData bean; it does
     * not start a sync.
     */
    public static void main(String[] args) {
        ApplicationContext factory = new FileSystemXmlApplicationContext(
                new String[]{"classpath:spring/datasource.xml",
                        "classpath:spring/redis-cache.xml",
                        "classpath:spring/spring-cache.xml",
                        "classpath:spring/start-process-spring.xml",
                        "classpath:spring/start-redis-listener-spring.xml",
                        "classpath:spring/start-sqlconfig-listener-spring.xml",
                        "classpath:spring/terminal-archives-spring.xml",
                        "classpath:quartz/context-scheduler.xml", "classpath:jobs/*.xml"});
        factory.getBean("operateBzData", OperateBzData.class);
    }

    /**
     * Needs an open connection. The built objects leave only through saveObj, and the return value
     * is null. An SQLException from rs.next propagates to the caller, and then rs and st are not
     * closed here.
     */
    private static List<ObjectBz> startAllDocSync(Connection cnn, ThreeMeterRedisDocHelp operateBzHelp) throws SQLException {
        ObjectBz objBz = null;
        PreparedStatement st = createStatement(cnn, sqlTMNL);
        ResultSet rs = executeQuery(cnn, st, new Object[]{});
        // Each terminal row is handled in its own try, so an exception from a sub-query or from
        // saveObj is printed and the loop goes to the next terminal.
        while (rs.next()) {
            PreparedStatement st2 = null;
            PreparedStatement st3 = null;
            PreparedStatement st4 = null;
            ResultSet rs2 = null;
            ResultSet rs3 = null;
            ResultSet rs4 = null;
            try {
                objBz = new ObjectBz();
                objBz.setAreaCode(rs.getString("AREA_CODE"));
                objBz.setTermAdd(rs.getString("TERMINAL_ADDR"));
                objBz.setTmnlId(rs.getString("TERMINAL_ID"));
                objBz.setDepartCode(rs.getString("ORG_NO"));
                objBz.setProtocolId(rs.getString("PROTOCOL_ID"));

                String cpNo = rs.getString("CP_NO");

                //点表
                st2 = createStatement(cnn, sqlMped);
                rs2 = executeQuery(cnn, st2, new Object[]{cpNo});
                Map<String, String> pointNum2Map = new HashMap<String, String>();//点表
                Map<String, String> commAddr2Map = new HashMap<String, String>();
                Map<String, String> userFlagMap = new HashMap<String, String>();
                List<Map<String, String>> meterAttributeList = new ArrayList<Map<String, String>>();
                while (rs2.next()) {
                    Map<String, String> meterAttribute = new HashMap<String, String>();
                    String mpedIndex = rs2.getString("MPED_INDEX");
                    // Rows with a blank MPED_INDEX add nothing to any map or list.
                    if (StringUtil.isBlank(mpedIndex)) continue;
                    String COMM_ADDR1 = rs2.getString("COMM_ADDR1");
                    String MPED_ID = rs2.getString("MPED_ID");
                    // Keyed by index, so if the joins return two rows for one index, the later
                    // row's MPED_ID and USERFLAG overwrite the earlier ones, while
                    // meterAttributeList keeps both entries.
                    pointNum2Map.put(mpedIndex, MPED_ID);
                    // Only non-empty addresses are mapped; two points with the same address leave
                    // the later point's id.
                    if (COMM_ADDR1 != null && !COMM_ADDR1.equals("")) {
                        commAddr2Map.put(COMM_ADDR1, MPED_ID);
                    }
                    userFlagMap.put(mpedIndex, rs2.getString("USERFLAG"));

                    // Each map holds the eight attributes of one point, keyed with its index
                    // suffix, e.g. for index 2 "ADDR#2", "BAUDRATE#2", "MPID#2"; values are null
                    // where the outer join found no meter.
                    meterAttribute.put("ADDR" + SEPARATOR + mpedIndex, COMM_ADDR1);
                    meterAttribute.put("STOPBITS" + SEPARATOR + mpedIndex, rs2.getString("STOPBITS"));
                    meterAttribute.put("PARITY" + SEPARATOR + mpedIndex, rs2.getString("PARITY"));
                    meterAttribute.put("BYTESIZE" + SEPARATOR + mpedIndex, rs2.getString("BYTESIZE"));
                    meterAttribute.put("BAUDRATE" + SEPARATOR + mpedIndex, rs2.getString("BAUD"));
                    meterAttribute.put("PORT" + SEPARATOR + mpedIndex, rs2.getString("PORT_NO"));
                    meterAttribute.put("MPT" + SEPARATOR + mpedIndex, rs2.getString("IMPORTANT"));
                    meterAttribute.put("MPID" + SEPARATOR + mpedIndex, rs2.getString("PROTOCOL_ID"));
                    meterAttributeList.add(meterAttribute);
                }
                //默认加上自身id
                if (userFlagMap.get("1") == null || userFlagMap.get("1").isEmpty()) {
                    st3 = createStatement(cnn, sqlMpedIndex1);
                    // A String[] is accepted where Object[] is expected through array covariance;
                    // the cp number binds to the single placeholder.
                    rs3 = executeQuery(cnn, st3, new String[]{cpNo});
                    if (rs3.next()) {
                        pointNum2Map.put("1", rs3.getString("MPED_ID"));
                        userFlagMap.put("1", rs3.getString("USERFLAG"));
                    }
                }
                objBz.setPointNum(pointNum2Map);
                objBz.setCommAddr(commAddr2Map);
                objBz.setUserFlag(userFlagMap);
                objBz.setMeterAttribute(meterAttributeList);
                //总加组
                st4 = createStatement(cnn, sqlTOTAL);
                rs4 = executeQuery(cnn, st4, new Object[]{cpNo});
                Map<String, String> totalNum2Map = new HashMap<String, String>();
                while (rs4.next()) {
                    // TOTAL_INDEX maps to TOTAL_ID; a repeated index keeps the last row's id.
                    totalNum2Map.put(rs4.getString("TOTAL_INDEX"), rs4.getString("TOTAL_ID"));
                }
                objBz.setTotalNum(totalNum2Map);
                //端口 给定一个固定的值
                Map<String, String> portNum2Map = new HashMap<String, String>();
                // Every terminal gets the same single port entry, "1" to "1".
                portNum2Map.put("1", "1");
                objBz.setPortNum(portNum2Map);

                // A terminal is saved only when at least one point was found, either from the main
                // point query or from the index-1 fallback.
                if (pointNum2Map.size() >= 1) operateBzHelp.saveObj(objBz);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs for every row, also after a failure, so per-terminal cursors do not pile up
                // on the shared connection while the outer result set stays open.
                DBUtils.close(rs2);DBUtils.close(rs3);DBUtils.close(rs4);
                DBUtils.close(st2);DBUtils.close(st3);DBUtils.close(st4);
            }
        }
        // Reached only when the loop ends without an exception escaping it.
        DBUtils.close(rs);DBUtils.close(st);

        return null;
    }

    //执行查询
    private static ResultSet executeQuery(Connection cnn,
                                          PreparedStatement st, Object[] params) {
        try {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            return st.executeQuery();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps SQLException in RuntimeException like executeQuery; a failure while preparing sqlTMNL
     * therefore escapes startAllDocSync unchecked.
     */
    private static PreparedStatement createStatement(Connection cnn, String sql) {
        try {
            return cnn.prepareStatement(sql);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
