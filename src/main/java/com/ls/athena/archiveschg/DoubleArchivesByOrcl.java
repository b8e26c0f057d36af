/*
 * Handles archive-change messages for one terminal. When a message carries an empty APP_NO, it
 * reads the terminal's run record and measuring points from the database and shapes them into
 * ObjectBz documents for operateBzData. When WRITE_OTS_ON_OFF is 1 it also sends per-point
 * threshold rows through OtsUtil. doCanFinish drives the whole flow on one connection: it calls
 * getTerminalInfo for the combined document, getTerminalInfoSQR for the document built only from
 * the P_utility_MPED query, and getListToOts for the threshold rows. All SQL texts are static
 * strings fixed at class initialisation, and each point query binds a single CP_NO placeholder.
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
import com.tl.easb.threeMeter.recordsync.ThreeMeterRedisDocHelp;
import com.tl.easb.utils.StringUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Overrides the two hooks of UnsettledMessageProcessor and declares no instance fields, so every
 * helper is static and shares only the class constants and the looked-up operateBzData.
 */
public class DoubleArchivesByOrcl extends UnsettledMessageProcessor{
	
	 private static final Logger logger = Logger.getLogger(DoubleArchivesByOrcl.class);
	 
	 /**
	  * Read once when the class is initialised; only the value 1 turns on the OTS write in
	  * doCanFinish, and any other value skips it, so changing the property needs a reload of the
	  * class.
	  */
	 private static final int WRITE_OTS_ON_OFF = PropertyUtils.getIntValue("WRITE.OTS.ON.OFF");
	 
	 /**
	  * Ends with plain join conditions so callers can append further " AND ..." clauses;
	  * getTerminalInfo adds an IN list and getTerminalInfoSQR adds a single TERMINAL_ID equality.
	  */
	 private static final String GET_TMNL_RUN_INFO_SQL = " SELECT CP.ORG_NO, RUN.TERMINAL_ID, RUN.CP_NO, RUN.TERMINAL_ADDR, RUN.AREA_CODE, MD.PROTOCOL_ID" +
				 " FROM R_CP CP, R_TMNL_RUN RUN, R_TMNL_MODEL MD" +
				 " WHERE CP.CP_NO = RUN.CP_NO AND RUN.RTUMODEL_ID = MD.RTUMODEL_ID";
	 /**
	  * Built by calling the static builder during class initialisation; static fields are
	  * initialised in textual order, and the builder uses no other static field, so the call is
	  * safe to make at this point.
	  */
	 private static final String GET_MPED_INFO_SQL = getMpedInfoSql();
	 /**
	  * Its select list has the same column order as GET_MPED_INFO_SQL, and getTerminalInfoSQR
	  * relies on that order when it reads columns 8, 9, 10, 13 and 14 by position.
	  */
	 private static final String GET_MPED_INFO_SQL_SQR = getMpedInfoSqlSqr();
	 /**
	  * Fallback lookup used only when no index "1" point with a non-empty user flag was found; the
	  * MPED_INDEX=1 filter limits the rows to that index, and callers read only the first row
	  * returned.
	  */
	 private static final String GET_MPED_IDX_SQL = " SELECT /*+ index(P_MPED LOC_P_MPED_CP_NO)*/MPED_ID, MPED_INDEX, USERFLAG FROM P_MPED WHERE CP_NO = ? and MPED_INDEX=1";
	/**
	 * Each of these two threshold queries selects THR_VALUE for one fixed ST_ID; getListToOts
	 * keeps the value from the last row it reads, so several matching rows leave only the final
	 * one in use.
	 */
	private static final String GET_READ_FLY =" select THR_VALUE from sp_sys_threshold where ST_ID in ('100001') ";
	private static final String GET_READ_UNEVEN =" select THR_VALUE from sp_sys_threshold where ST_ID in ('100002') ";
	/**
	 * Joins an attribute name to a point index or id in map keys, for example "ADDR" and index "3"
	 * give "ADDR#3", and "PARAM" with point id 42 gives "PARAM#42".
	 */
	private static final String SEPARATOR = "#";
	/**
	 * Filled once by the static block and shared by every call to doCanFinish for both saveObj and
	 * saveObjSQR.
	 */
	private static IOperateBzData operateBzData = null;
	public static ThreeMeterRedisDocHelp operateBzHelp = new ThreeMeterRedisDocHelp();

	
	static {
			// Looked up by the bean name "operateBzData" while the class is initialised; if the
			// lookup throws, class initialisation fails and the processor cannot be loaded.
			operateBzData = (IOperateBzData)SpringUtils.getBean("operateBzData");
	}

	
    /**
     * Accepts every context; the filtering on content type is done later in doCanFinish.
     */
    @Override
	protected  boolean doCanProcess(MessageContext context) throws Exception {
        return true;
    }
    
    /**
     * Returns true without database work for foreign content and for a non-empty APP_NO. It
     * returns false when either document list comes back null or empty, and true after both saves
     * and the optional OTS write succeed. The connection opened here is passed to all three
     * helpers and closed in the finally block on every path, including exceptions.
     */
    @Override
	protected  boolean doCanFinish(MessageContext context) throws Exception {
        Connection con = null;
        try{
            Object obj = context.getContent();

            // Content of any other type is treated as finished at once, before a connection is
            // opened.
            if (!(obj instanceof ArchivesChgObject)){
                return true;
            }
            String jsonString = (((ArchivesChgObject)obj).getJSONString());
            logger.info("Receive archive change JSON Strng:"+jsonString);
            // The JSON carried by the message is mapped onto ArchivesObject2, whose TERMINAL_ID
            // and APP_NO getters drive the rest of the method.
            ArchivesObject2 archives = JSON.parseObject(jsonString, ArchivesObject2.class);
            String terminalId =  archives.getTERMINAL_ID();
            String appNo = archives.getAPP_NO();
            // Opened only after parsing succeeds, so a parse failure leaves no connection to
            // close.
            con = DBUtils.getConnection();
            // Only an empty APP_NO leads to any write; every other value falls to the else branch
            // and returns true.
            if (appNo.equals("")){
	            //*******************************************************************
	            // 写公共redis
	            //*******************************************************************
	            List<String> saveList = new ArrayList<String>();
	            // The list holds just this one terminal id, so the IN clause built in
	            // getTerminalInfo gets one placeholder and getTerminalInfoSQR reads the same id
	            // through list.get(0).
	            saveList.add(terminalId);
	            logger.info("saveList.size():"+saveList.size());
	            // isDel is false, so each terminal row is enriched with its points and is kept
	            // only if at least one point index was found.
	            List<ObjectBz> list = getTerminalInfo(con, saveList, false);
	    		// An empty result stops the method here with false, so the second save and the OTS
	    		// write are both skipped.
	    		if(list == null || list.size()==0){
	    			logger.info("no data for add!!!");
	    			return false;
	    		}else{
	    			logger.info("list.size:" + list.size());
	    			operateBzData.saveObj(list);
	    			logger.info("save redis success!!!!!");
	    		}     
	            //************************************************************
	            // 写SQR redis，并按开关写OTS
	    	    //************************************************************
	    		List<ObjectBz> listSQR = getTerminalInfoSQR(con, saveList);
	    		// As with the first list, an empty result returns false, and the OTS step below is
	    		// not reached.
	    		if(listSQR == null || listSQR.size()==0){
	    			logger.info("no SQRdata for add!!!");
	    			return false;
	    		}else{
	    			logger.info("listSQR.size:" + listSQR.size());
	    			operateBzData.saveObjSQR(listSQR);
	    			logger.info("save SQRredis success!!!!!");
	                logger.info("WRITE_OTS_ON_OFF:" + WRITE_OTS_ON_OFF);
	                // The switch is checked only after saveObjSQR, so OTS rows are written only
	                // when both document saves have happened.
	                if(WRITE_OTS_ON_OFF == 1){
	                    // Each returned map is one point row with keys mped_id, thr_fz, thr_bp,
	                    // multirate_falg, para_status and debug_time.
	                    List<Map<String,String>> listOts = getListToOts(con,saveList);
	                    int n=0;
	                    // Sends full batches of 200 rows. With 450 rows the loop runs for i = 0
	                    // and 1, putting rows 0 to 199 and 200 to 399, and leaves n = 2; with 0 or
	                    // 150 rows the loop never runs and n stays 0.
	                    for (int i = 0 ; i < listOts.size()/200 ; i++){
	                    	logger.info("listOts.size()：" + listOts.size());
	                    	OtsUtil.putOts("dim_dayread_archives",listOts.subList(i*200,(200+i*200)));
	                    	logger.info("WRITE OTS SUCCESS!!!!!");
	                        n=i+1;
	                    }
	                    // Sends the leftover rows from n*200 to the end. For 450 rows this is rows
	                    // 400 to 449, and for 150 rows it is rows 0 to 149; for exactly 400 rows
	                    // the remainder is 0 and no extra call is made.
	                    if((listOts.size()%200)>0){
	                        logger.info("listOts.size()：" + listOts.size());
	                        OtsUtil.putOts("dim_dayread_archives",listOts.subList(n*200,listOts.size()));
	                        logger.info("WRITE OTS SUCCESS!!!!!");
	                    }     
	                }
	    		}
            } else{
	            	// A non-empty APP_NO ends the message as finished with no database reads.
	            	return true;
	        }
        }finally{            
            // The null check covers a failure before getConnection returned, when con is still
            // null.
            if(con != null){
                DBUtils.close(con);
            }
        }   
        return true;
    }

    /**
     * Returns null for a null or empty id list, otherwise one ObjectBz per matching terminal row.
     * With isDel true a document carries only the five terminal fields; with isDel false it also
     * carries point maps built from three queries run in order: the full point query, the index
     * "1" fallback and the P_utility_MPED point query. A non-delete document is kept only when
     * pointNum2Map ends up with at least one entry.
     */
    static List<ObjectBz> getTerminalInfo(Connection con, List<String> list, boolean isDel) throws Exception {
        if(list != null && list.size() != 0){
            // For three ids the loop and the trim below give " AND RUN.TERMINAL_ID IN (  ?, ?, ? )
            // "; for one id they give " AND RUN.TERMINAL_ID IN (  ? ) ".
            StringBuffer wheresql = new StringBuffer(" AND RUN.TERMINAL_ID IN ( ");

            //先循环拼terminalId将来做in 条件
            for (int i = 0; i < list.size(); i++) {
                wheresql.append(" ?,");
            }
            // Removes the comma left by the last " ?," so the IN list stays valid SQL.
            wheresql.delete(wheresql.length() - 1, wheresql.length());
            wheresql.append(" ) ");
            List<ObjectBz> doclist = new ArrayList<ObjectBz>();
            ObjectBz objBz = null;
                logger.info("sql:" +
                     GET_TMNL_RUN_INFO_SQL +
                     wheresql);
                // The ids are bound in list order to the placeholders, so the placeholder count
                // built above must match list.size().
                ResultSet rs =
                    DBUtils.executeQuery(con, GET_TMNL_RUN_INFO_SQL +
                                         wheresql, list.toArray());
                //在循环获取采集点信息
                while (rs.next()) {
                    // A fresh document per terminal row keeps the maps of one terminal from
                    // leaking into the next.
                    objBz = new ObjectBz();
                    objBz.setAreaCode(rs.getString("AREA_CODE"));
                    objBz.setTermAdd(rs.getString("TERMINAL_ADDR"));
                    objBz.setTmnlId(rs.getString("TERMINAL_ID"));
                    objBz.setDepartCode(rs.getString("ORG_NO"));
                    objBz.setProtocolId(rs.getString("PROTOCOL_ID"));
                    //查询采集点（测量点）信息
                    if (!isDel) {
                        String cpNo = rs.getString("CP_NO");
                        logger.info("GET_MPED_INFO_SQL:" + GET_MPED_INFO_SQL + "   cp_no:"+cpNo);
                        // This query and the two below use the DBUtils overload without the
                        // connection argument, unlike the terminal query above, which runs on con.
                        ResultSet rs2 =
                            DBUtils.executeQuery(GET_MPED_INFO_SQL, new String[]{cpNo});
                        // Each terminal row gets its own set of maps; they are filled by both
                        // point loops below and attached to objBz only after the last query.
                        Map<String, String> pointNum2Map = new HashMap<String, String>();
                        Map<String, String> commAddr2Map = new HashMap<String, String>();
                        Map<String, String> meterIdMap = new HashMap<String, String>();
                        Map<String, String> userFlagMap = new HashMap<String, String>();
                        List<Map<String, String>> meterAttributeList =
                            new ArrayList<Map<String, String>>();
                        List<Map<String, String>> meterMPList =
                            new ArrayList<Map<String, String>>();
                        while (rs2.next()) {
                            Map<String, String> meterAttribute =
                                new HashMap<String, String>();
                            String mpedIndex = rs2.getString("MPED_INDEX");
                            // A row without an index is dropped before anything is recorded,
                            // because every map below is keyed by the index or by the address.
                            if (StringUtil.isBlank(mpedIndex)) {
                                //测量点索引为空则跳过该条数据
                                continue;
                            }
                            String COMM_ADDR1 = rs2.getString("COMM_ADDR");
                            String MPED_ID = rs2.getString("MPED_ID");
                            // Keyed by index; a later row with the same index overwrites the
                            // earlier point id, so only the last row per index survives.
                            pointNum2Map.put(mpedIndex, MPED_ID);

                            // Only non-empty addresses enter this map, so points without an
                            // address are left out of the address lookup.
                            if (COMM_ADDR1 != null &&
                                !COMM_ADDR1.equals("")) {
                                commAddr2Map.put(COMM_ADDR1, MPED_ID);
                            }

                            String METER_ID = rs2.getString("METER_ID");
                            if (METER_ID != null &&
                                !METER_ID.equals("")) {
                                // Keyed by the same address value, but only the meter id is
                                // checked for emptiness here, so the key is whatever COMM_ADDR1
                                // holds for that row.
                                meterIdMap.put(COMM_ADDR1, METER_ID);
                            }

                            // Recorded for every indexed row, including a null flag; a null or
                            // empty flag for index "1" triggers the fallback query below.
                            String userFlag = rs2.getString("USERFLAG");
                            userFlagMap.put(mpedIndex, userFlag);

                            // Each row adds one map of eight index-keyed entries; STOPBITS,
                            // PARITY, BYTESIZE, BAUD, PORT_NO and PROTOCOL_ID come from the CASE
                            // columns, so type '3' index '1' points get the fixed values set in
                            // getMpedInfoSql.
                            meterAttribute.put("ADDR" + SEPARATOR +
                                               mpedIndex, COMM_ADDR1);
                            meterAttribute.put("STOPBITS" + SEPARATOR +
                                               mpedIndex,
                                               rs2.getString("STOPBITS"));
                            meterAttribute.put("PARITY" + SEPARATOR +
                                               mpedIndex,
                                               rs2.getString("PARITY"));
                            meterAttribute.put("BYTESIZE" + SEPARATOR +
                                               mpedIndex,
                                               rs2.getString("BYTESIZE"));
                            meterAttribute.put("BAUDRATE" + SEPARATOR +
                                               mpedIndex,
                                               rs2.getString("BAUD"));
                            meterAttribute.put("PORT" + SEPARATOR +
                                               mpedIndex,
                                               rs2.getString("PORT_NO"));
                            meterAttribute.put("MPT" + SEPARATOR +
                                               mpedIndex,
                                               rs2.getString("IMPORTANT"));
                            meterAttribute.put("MPID" + SEPARATOR +
                                               mpedIndex,
                                               rs2.getString("PROTOCOL_ID"));
                            // Added before the point id check below, so a row with an index but a
                            // blank MPED_ID still appears in meterAttributeList and pointNum2Map
                            // but not in meterMPList.
                            meterAttributeList.add(meterAttribute);

                            Map<String, String> meterMPAttribute =
                                new HashMap<String, String>();
                            String mpedId = rs2.getString("MPED_ID");
                            // A blank point id skips only the id-keyed map, because every key in
                            // it would be built from that id.
                            if (StringUtil.isBlank(mpedId)) {
                                //测量点ID为空则跳过该条数据
                                continue;
                            }
                            // Joins eight fields with "|": baud, stop bits, check flag, parity,
                            // byte size, a fixed 1, limit time and a fixed 12000. For a type '3'
                            // index '1' point the CASE values give "02|0|0|1|3|1|20|12000".
                            String param = rs2.getString("BAUD") + "|" +
                                rs2.getString("STOPBITS") + "|" +
                                rs2.getString("CHECK_FLAG") + "|" +
                                rs2.getString("PARITY") + "|" +
                                rs2.getString("BYTESIZE") +
                                "|" + "1" + "|" +
                                rs2.getString("LIMIT_TIME") + "|" +
                                "12000";
                            // Same attributes again, now keyed by point id instead of index, for
                            // example "MPINDEX#42" holding the index of point 42.
                            meterMPAttribute.put("MPINDEX" + SEPARATOR +
                                                 mpedId,
                                                 rs2.getString("MPED_INDEX"));
                            meterMPAttribute.put("ORG" + SEPARATOR +
                                                 mpedId,
                                                 rs2.getString("ORG_NO"));
                            meterMPAttribute.put("ADDR" + SEPARATOR +
                                                 mpedId,
                                                 rs2.getString("COMM_ADDR"));
                            // Every point from this query is given the fixed type value "1".
                            meterMPAttribute.put("PTYPE" + SEPARATOR +
                                                 mpedId, "1");
                            meterMPAttribute.put("PTL" + SEPARATOR +
                                                 mpedId,
                                                 rs2.getString("PROTOCOL_ID"));
                            meterMPAttribute.put("PARAM" + SEPARATOR +
                                                 mpedId, param);
                            meterMPAttribute.put("PORT" + SEPARATOR +
                                                 mpedId,
                                                 rs2.getString("PORT_NO"));
                            meterMPAttribute.put("TMID" + SEPARATOR +
                                                 mpedId,
                                                 rs2.getString("TERMINAL_ID"));
                            meterMPAttribute.put("MPT" + SEPARATOR +
                                                 mpedId,
                                                 rs2.getString("IMPORTANT"));
                            meterMPList.add(meterMPAttribute);
                        }

                        // Runs after the first loop and before the P_utility_MPED loop, so only
                        // the P_MPED rows decide whether the fallback is needed. An index "1" row
                        // with a non-empty user flag skips the query; otherwise the first P_MPED
                        // row with MPED_INDEX=1 for this CP_NO sets both the point id and the user
                        // flag for index "1".
                        if (userFlagMap.get("1") == null || userFlagMap.get("1").isEmpty()){
                        	ResultSet rs3 =
                                DBUtils.executeQuery(GET_MPED_IDX_SQL, new String[]{cpNo});
                        	if (rs3.next()){        	
                           	 pointNum2Map.put("1", rs3.getString("MPED_ID"));
                           	 userFlagMap.put("1", rs3.getString("USERFLAG"));
                        	 }
                        }
                        
                        
                        // The second point source feeds the same maps and lists of the same
                        // document, so one terminal document mixes P_MPED and P_utility_MPED
                        // points.
                        logger.info("GET_MPED_INFO_SQL_SQR:" + GET_MPED_INFO_SQL_SQR + "   cp_no:"+cpNo);
                        ResultSet rs4 =
                            DBUtils.executeQuery(GET_MPED_INFO_SQL_SQR, new String[]{cpNo});
                        while (rs4.next()) {
                            Map<String, String> meterAttribute =
                                new HashMap<String, String>();
                            String mpedIndex = rs4.getString("MPED_INDEX");
                            // As in the first loop, a row without an index contributes nothing.
                            if (StringUtil.isBlank(mpedIndex)) {
                                //测量点索引为空则跳过该条数据
                                continue;
                            }
                            String COMM_ADDR1 = rs4.getString("COMM_ADDR");
							String userFlag = rs4.getString("USERFLAG");
                            // Overwrites any flag already stored for the same index, including one
                            // set by the fallback, because this loop runs last.
                            userFlagMap.put(mpedIndex, userFlag);

                            // This loop fills userFlagMap, meterAttributeList and meterMPList but
                            // not pointNum2Map, commAddr2Map or meterIdMap, so these points alone
                            // never make pointNum2Map non-empty.
                            meterAttribute.put("ADDR" + SEPARATOR +
                                               mpedIndex, COMM_ADDR1);
                            meterAttribute.put("STOPBITS" + SEPARATOR +
                                               mpedIndex,
                                               rs4.getString("STOPBITS"));
                            meterAttribute.put("PARITY" + SEPARATOR +
                                               mpedIndex,
                                               rs4.getString("PARITY"));
                            meterAttribute.put("BYTESIZE" + SEPARATOR +
                                               mpedIndex,
                                               rs4.getString("BYTESIZE"));
                            meterAttribute.put("BAUDRATE" + SEPARATOR +
                                               mpedIndex,
                                               rs4.getString("BAUD"));
                            meterAttribute.put("PORT" + SEPARATOR +
                                               mpedIndex,
                                               rs4.getString("PORT_NO"));
                            meterAttribute.put("MPT" + SEPARATOR +
                                               mpedIndex,
                                               rs4.getString("IMPORTANT"));
                            meterAttribute.put("MPID" + SEPARATOR +
                                               mpedIndex,
                                               rs4.getString("PROTOCOL_ID"));
                            // As in the first loop, the attribute map is added before the point id
                            // is checked.
                            meterAttributeList.add(meterAttribute);

                            Map<String, String> meterMPAttribute =
                                new HashMap<String, String>();
                            String mpedId = rs4.getString("MPED_ID");
                            if (StringUtil.isBlank(mpedId)) {
                                //测量点ID为空则跳过该条数据
                                continue;
                            }
                            // The SQR query returns constants for stop bits, check flag, parity,
                            // byte size and limit time, so this always has the shape
                            // "<BAUD>|0|0|1|3|1|20|12000".
                            String param = rs4.getString("BAUD") + "|" +
                                rs4.getString("STOPBITS") + "|" +
                                rs4.getString("CHECK_FLAG") + "|" +
                                rs4.getString("PARITY") + "|" +
                                rs4.getString("BYTESIZE") +
                                "|" + "1" + "|" +
                                rs4.getString("LIMIT_TIME") + "|" +
                                "12000";
                            meterMPAttribute.put("MPINDEX" + SEPARATOR +
                                                 mpedId,
                                                 rs4.getString("MPED_INDEX"));
                            meterMPAttribute.put("ORG" + SEPARATOR +
                                                 mpedId,
                                                 rs4.getString("ORG_NO"));
                            meterMPAttribute.put("ADDR" + SEPARATOR +
                                                 mpedId,
                                                 rs4.getString("COMM_ADDR"));
                            meterMPAttribute.put("PTYPE" + SEPARATOR +
                                                 mpedId, "1");
                            meterMPAttribute.put("PTL" + SEPARATOR +
                                                 mpedId,
                                                 rs4.getString("PROTOCOL_ID"));
                            meterMPAttribute.put("PARAM" + SEPARATOR +
                                                 mpedId, param);
                            meterMPAttribute.put("PORT" + SEPARATOR +
                                                 mpedId,
                                                 rs4.getString("PORT_NO"));
                            meterMPAttribute.put("TMID" + SEPARATOR +
                                                 mpedId,
                                                 rs4.getString("TERMINAL_ID"));
                            meterMPAttribute.put("MPT" + SEPARATOR +
                                                 mpedId,
                                                 rs4.getString("IMPORTANT"));
                            meterMPList.add(meterMPAttribute);
                        }
                        // The maps are attached only now, after both loops and the fallback have
                        // finished changing them.
                        objBz.setPointNum(pointNum2Map);
                        objBz.setCommAddr(commAddr2Map);
                        objBz.setMeterIdMap(meterIdMap);
                        objBz.setUserFlag(userFlagMap);
                        objBz.setMeterAttribute(meterAttributeList);
                        objBz.setMeterMP(meterMPList);
                        Map<String, String> PortNumMap =
                            new HashMap<String, String>();
                        // Every document carries the same single port entry "1" mapped to "1".
                        PortNumMap.put("1", "1");
                        objBz.setPortNum(PortNumMap);
                        // Terminals whose P_MPED query and fallback yield no index are dropped
                        // from the result.
                        if (pointNum2Map.size() >= 1) {
                            doclist.add(objBz);
                        }
                    } else {
                        // In delete mode the terminal is kept with just its run fields and no
                        // point queries are made.
                        doclist.add(objBz);
                    }

                }
                // An empty list here means ids were given but no terminal row, or no row with
                // points, matched.
                return doclist;
            }
        return null;
    }
    
    /**
     * Builds documents for the terminal in list.get(0) using only the P_utility_MPED point query;
     * it returns null for a null or empty list. Unlike getTerminalInfo, every map here,
     * pointNum2Map included, is filled from that one query, and there is no fallback lookup and no
     * delete mode.
     */
    static List<ObjectBz> getTerminalInfoSQR(Connection con, List<String> list) throws Exception {
        if(list != null && list.size() != 0){
            // The terminal is the first id of the list; the callers may put its shard number after it.
            List<ObjectBz> doclist = new ArrayList<ObjectBz>();
            ObjectBz objBz = null;
                // Binds only the first id with an equality test, so any further entries in the
                // list do not affect the query.
                ResultSet rs =
                    DBUtils.executeQuery(con, GET_TMNL_RUN_INFO_SQL + " AND RUN.TERMINAL_ID = ?", list.get(0));
                //在循环获取采集点信息
                while (rs.next()) {
                    objBz = new ObjectBz();
                    objBz.setAreaCode(rs.getString("AREA_CODE"));
                    objBz.setTermAdd(rs.getString("TERMINAL_ADDR"));
                    objBz.setTmnlId(rs.getString("TERMINAL_ID"));
                    objBz.setDepartCode(rs.getString("ORG_NO"));
                    objBz.setProtocolId(rs.getString("PROTOCOL_ID"));
                    //查询采集点（测量点）信息
                        logger.info("GET_MPED_INFO_SQL_SQR:" + GET_MPED_INFO_SQL_SQR + " TERMINAL_ID:"+list.get(0));
                        // The CP_NO of the current terminal row is bound here, so each terminal
                        // row gets its own point query.
                        ResultSet rs4 =
                            DBUtils.executeQuery(GET_MPED_INFO_SQL_SQR, new String[]{rs.getString("CP_NO")});
                        Map<String, String> pointNum2Map = new HashMap<String, String>();
                        Map<String, String> commAddr2Map = new HashMap<String, String>();
                        Map<String, String> meterIdMap = new HashMap<String, String>();
						Map<String, String> userFlagMap = new HashMap<String, String>();
                        List<Map<String, String>> meterAttributeList =
                            new ArrayList<Map<String, String>>();
                        List<Map<String, String>> meterMPList =
                            new ArrayList<Map<String, String>>();
                        while (rs4.next()) {
                            String mpedIndex = rs4.getString("MPED_INDEX");
                            // Both the index and the point id are checked before anything is
                            // recorded, so a row missing either one leaves no trace in any map or
                            // list.
                            if (StringUtil.isBlank(mpedIndex)) {
                                //测量点索引为空则跳过该条数据
                                continue;
                            }
                            String mpedId = rs4.getString("MPED_ID");
                            if (StringUtil.isBlank(mpedId)) {
                                //测量点ID为空则跳过该条数据
                                continue;
                            }
                            // Later rows with the same index overwrite earlier ones, as in
                            // getTerminalInfo.
                            pointNum2Map.put(mpedIndex, mpedId);
                            String commAddr = rs4.getString("COMM_ADDR");
                            if (commAddr != null &&
                                !commAddr.equals("")) {
                                commAddr2Map.put(commAddr, mpedId);
                            }
                            String meterId = rs4.getString("METER_ID");
                            if (meterId != null &&
                                !meterId.equals("")) {
                                // Keyed by the address, which is checked only by the map above;
                                // this map checks just the meter id.
                                meterIdMap.put(commAddr, meterId);
                            }

							String userFlag = rs4.getString("USERFLAG");
                            userFlagMap.put(mpedIndex, userFlag);
                            Map<String, String> meterAttribute =
                                new HashMap<String, String>();
                            meterAttribute.put("ADDR" + SEPARATOR +
                                               mpedIndex, commAddr);
                            // Read by position in the GET_MPED_INFO_SQL_SQR select list: 8 is
                            // BYTESIZE, 9 PARITY, 10 STOPBITS, 13 CHECK_FLAG and 14 LIMIT_TIME, so
                            // reordering that list changes these values.
                            meterAttribute.put("STOPBITS" + SEPARATOR +
                                               mpedIndex, rs4.getString(10));
                            meterAttribute.put("PARITY" + SEPARATOR +
                                               mpedIndex,
                                               rs4.getString(9));
                            meterAttribute.put("BYTESIZE" + SEPARATOR +
                                               mpedIndex,
                                               rs4.getString(8));
                            meterAttribute.put("BAUDRATE" + SEPARATOR +
                                               mpedIndex,
                                               rs4.getString("BAUD"));
                            meterAttribute.put("PORT" + SEPARATOR +
                                               mpedIndex,
                                               rs4.getString("PORT_NO"));
                            meterAttribute.put("MPT" + SEPARATOR +
                                               mpedIndex,
                                               rs4.getString("IMPORTANT"));
                            meterAttribute.put("MPID" + SEPARATOR +
                                               mpedIndex,
                                               rs4.getString("PROTOCOL_ID"));
                            meterAttributeList.add(meterAttribute);

                            Map<String, String> meterMPAttribute =
                                new HashMap<String, String>();
                            // Same eight-part layout as in getTerminalInfo, with positions 10, 13,
                            // 9, 8 and 14 standing for stop bits, check flag, parity, byte size
                            // and limit time.
                            String param = rs4.getString("BAUD") + "|" +
                                rs4.getString(10) + "|" +
                                rs4.getString(13) + "|" +
                                rs4.getString(9) + "|" +
                                rs4.getString(8) + "|" + "1" + "|" +
                                rs4.getString(14) + "|" +
                                "12000";
                            meterMPAttribute.put("MPINDEX" + SEPARATOR +
                                                 mpedId,
                                                 rs4.getString("MPED_INDEX"));
                            meterMPAttribute.put("ORG" + SEPARATOR +
                                                 mpedId,
                                                 rs4.getString("ORG_NO"));
                            meterMPAttribute.put("ADDR" + SEPARATOR +
                                                 mpedId,
                                                 rs4.getString("COMM_ADDR"));
                            meterMPAttribute.put("PTYPE" + SEPARATOR +
                                                 mpedId, "1");
                            meterMPAttribute.put("PTL" + SEPARATOR +
                                                 mpedId,
                                                 rs4.getString("PROTOCOL_ID"));
                            meterMPAttribute.put("PARAM" + SEPARATOR +
                                                 mpedId, param);
                            meterMPAttribute.put("PORT" + SEPARATOR +
                                                 mpedId,
                                                 rs4.getString("PORT_NO"));
                            meterMPAttribute.put("TMID" + SEPARATOR +
                                                 mpedId,
                                                 rs4.getString("TERMINAL_ID"));
                            meterMPAttribute.put("MPT" + SEPARATOR +
                                                 mpedId,
                                                 rs4.getString("IMPORTANT"));
                            meterMPList.add(meterMPAttribute);
                        }
                        objBz.setPointNum(pointNum2Map);
                        objBz.setCommAddr(commAddr2Map);
                        objBz.setMeterIdMap(meterIdMap);
                        objBz.setUserFlag(userFlagMap);
                        objBz.setMeterAttribute(meterAttributeList);
                        objBz.setMeterMP(meterMPList);
                        Map<String, String> PortNumMap =
                            new HashMap<String, String>();
                        PortNumMap.put("1", "1");
                        objBz.setPortNum(PortNumMap);
                        // Because every kept row adds an index, a document is dropped only when
                        // the terminal has no P_utility_MPED point with both index and id.
                        if (pointNum2Map.size() >= 1) {
                            doclist.add(objBz);
                        }
                    
                   
                }
                // Returns an empty list when the terminal id matches no run row.
                return doclist;
            }
        return null;
    }


    
    /**
     * Reads two threshold values, then runs one point query over the given terminal ids and
     * returns one map per point row, carrying the computed thr_fz and the shared readUneven value.
     * The list must be non-empty, because the IN clause is built from it with no size check.
     */
    static List<Map<String,String>> getListToOts(Connection con, List<String> list) throws Exception {
    	// Starts as an empty string and takes THR_VALUE from each row in turn, so the last row
    	// wins; the value is then placed into the SQL text by getOtsInfoSql.
    	ResultSet rs1 = DBUtils.executeQuery(con, GET_READ_FLY,null);
    	String readFly = "";String readUneven = "";
        while (rs1.next()){
        	readFly  =  rs1.getString("THR_VALUE");
        	logger.info("readFly:"+readFly);
        }
        // Read the same way as readFly; it is not sent to the database but copied into every
        // result row as thr_bp.
        ResultSet rs2 = DBUtils.executeQuery(con, GET_READ_UNEVEN,null);
        while (rs2.next()){
        	readUneven  =  rs2.getString("THR_VALUE");
        	logger.info("readUneven:"+readUneven);
        }
    	
        // No leading AND is added, because getOtsInfoSql ends with a bare "where" and this clause
        // completes it.
        StringBuilder wheresql = new StringBuilder(" e.TERMINAL_ID IN ( ");

        //先循环拼terminalId将来做in 条件
        for (int i = 0; i < list.size(); i++) {
            wheresql.append(" ?,");
        }
        // Drops the trailing comma, so two ids give " e.TERMINAL_ID IN (  ?, ? ) ".
        wheresql.deleteCharAt(wheresql.length() - 1);
        wheresql.append(" ) ");
        // getOtsInfoSql builds a new string on each call, so the text is assembled twice here,
        // once for the log and once for the query.
        logger.info("ots sql::" + getOtsInfoSql(readFly) +wheresql);
        // Only the terminal ids are bound as parameters; readFly is already part of the text.
        ResultSet rs =
      DBUtils.executeQuery(con, getOtsInfoSql(readFly) +wheresql, list.toArray());
        
        List<Map<String,String>> otsList = new ArrayList<Map<String,String>>();
    	 while (rs.next()) {
            // Keys are lowercase and differ from the SQL column names, so readers of these rows
            // must use exactly these spellings, multirate_falg included.
            HashMap<String,String> map = new HashMap<String,String>();
        	map.put("mped_id", rs.getString("MPED_ID"));
        	map.put("thr_fz", rs.getString("thr_fz"));
        	// The same readUneven value is stored in every row, unlike thr_fz, which is computed
        	// per point.
        	map.put("thr_bp", readUneven);
        	map.put("multirate_falg", rs.getString("multirate_falg"));
        	map.put("para_status", rs.getString("para_status"));
        	map.put("debug_time", rs.getString("debug_time"));
        	otsList.add(map);
        }      
        return otsList;
	}


	/**
	 * Returns the point query for one CP_NO. Each CASE column replaces the joined value with a
	 * constant when MPED_TYPE is '3' and MPED_INDEX is '1', so such a point always reads address
	 * '999999999999', protocol 5, baud '02', byte size 3, parity 1, stop bits 0, port 29, check
	 * flag 0 and limit time 20.
	 */
	private static String getMpedInfoSql() {
		StringBuffer sb = new StringBuffer();
				
        sb.append(" SELECT A.IMPORTANT,                                           ");
        sb.append("        A.USERFLAG,                                            ");
        sb.append("        CASE                                                   ");
        sb.append("          WHEN A.MPED_TYPE = '3' AND A.MPED_INDEX = '1' THEN   ");
        sb.append("           '999999999999'                                      ");
        sb.append("          ELSE                                                 ");
        sb.append("           C.COMM_ADDR1                                        ");
        sb.append("        END COMM_ADDR,                                         ");
        sb.append("        A.MPED_ID,                                             ");
        sb.append("        A.MPED_INDEX,                                          ");
        sb.append("        CASE                                                   ");
        sb.append("          WHEN A.MPED_TYPE = '3' AND A.MPED_INDEX = '1' THEN   ");
        sb.append("           5                                                   ");
        sb.append("          ELSE                                                 ");
        sb.append("           D.PROTOCOL_ID                                       ");
        sb.append("        END PROTOCOL_ID,                                       ");
        sb.append("        CASE                                                   ");
        sb.append("          WHEN A.MPED_TYPE = '3' AND A.MPED_INDEX = '1' THEN   ");
        sb.append("           '02'                                                ");
        sb.append("          ELSE                                                 ");
        sb.append("           D.BAUD                                              ");
        sb.append("        END BAUD,                                              ");
        sb.append("        CASE                                                   ");
        sb.append("          WHEN A.MPED_TYPE = '3' AND A.MPED_INDEX = '1' THEN   ");
        sb.append("           3                                                   ");
        sb.append("          ELSE                                                 ");
        sb.append("           D.BYTESIZE                                          ");
        sb.append("        END BYTESIZE,                                          ");
        sb.append("        CASE                                                   ");
        sb.append("          WHEN A.MPED_TYPE = '3' AND A.MPED_INDEX = '1' THEN   ");
        sb.append("           1                                                   ");
        sb.append("          ELSE                                                 ");
        sb.append("           D.PARITY                                            ");
        sb.append("        END PARITY,                                            ");
        sb.append("        CASE                                                   ");
        sb.append("          WHEN A.MPED_TYPE = '3' AND A.MPED_INDEX = '1' THEN   ");
        sb.append("           0                                                   ");
        sb.append("          ELSE                                                 ");
        sb.append("           D.STOPBITS                                          ");
        sb.append("        END STOPBITS,                                          ");
        sb.append("        CASE                                                   ");
        sb.append("          WHEN A.MPED_TYPE = '3' AND A.MPED_INDEX = '1' THEN   ");
        sb.append("           29                                                  ");
        sb.append("          ELSE                                                 ");
        sb.append("           E.PORT_NO                                           ");
        sb.append("        END PORT_NO,                                           ");
        sb.append("        A.ORG_NO,                                              ");
        sb.append("        CASE                                                   ");
        sb.append("          WHEN A.MPED_TYPE = '3' AND A.MPED_INDEX = '1' THEN   ");
        sb.append("           0                                                   ");
        sb.append("          ELSE                                                 ");
        // For other points the check flag is derived from parity: a parity of 0 gives 0, and any
        // other value, including null, gives 1.
        sb.append("           DECODE(D.PARITY, 0, 0, 1)                           ");
        sb.append("        END CHECK_FLAG,                                        ");
        sb.append("        CASE                                                   ");
        sb.append("          WHEN A.MPED_TYPE = '3' AND A.MPED_INDEX = '1' THEN   ");
        sb.append("           20                                                  ");
        sb.append("          ELSE                                                 ");
        sb.append("           D.COMM_RESPOND_TIME                                 ");
        sb.append("        END LIMIT_TIME,                                        ");
        sb.append("        F.TERMINAL_ID,                                         ");
        sb.append("        A.METER_ID                                             ");
        sb.append("   FROM P_MPED A                                               ");
        // A point joins a meter through either its own METER_ID or its RELA_METER_ID, so one point
        // can produce a row for each of two meters; getTerminalInfo then keeps the last row per
        // index.
        sb.append("   JOIN C_METER C                                              ");
        sb.append("     ON A.METER_ID = C.METER_ID                                ");
        sb.append("     OR A.RELA_METER_ID = C.METER_ID                           ");
        sb.append("   JOIN R_METER_MODEL D                                        ");
        sb.append("     ON C.AMMMODEL_ID = D.AMMMODEL_ID                          ");
        // A left join, so a point without a collection object still appears, with a null PORT_NO
        // unless the type '3' index '1' rule sets 29.
        sb.append("   LEFT JOIN R_COLL_OBJ E                                      ");
        sb.append("     ON E.COLL_OBJ_ID = A.COLL_OBJ_ID                          ");
        sb.append("   JOIN R_TMNL_RUN F                                           ");
        sb.append("     ON A.CP_NO = F.CP_NO                                      ");
        // The single placeholder is bound to the CP_NO of the terminal row by both getTerminalInfo
        // and getTerminalInfoSQR.
        sb.append("  WHERE F.CP_NO = ?                                 ");
		return sb.toString();
	}

	/**
	 * Point query over the P_utility_MPED tables for one CP_NO; only address, protocol, baud and
	 * port come from the meter table, while byte size 3, parity 1, stop bits 0, check flag 0 and
	 * limit time 20 are constants for every row.
	 */
	private static String getMpedInfoSqlSqr() {
		StringBuffer sb = new StringBuffer();
		sb.append(" SELECT A.IMPORTANT,                  ");
	    sb.append("        A.USERFLAG,                   ");
	    sb.append("        d.COMM_ADDR   COMM_ADDR,      ");
	    sb.append("        A.MPED_ID,                    ");
	    sb.append("        A.MPED_INDEX,                 ");
	    sb.append("        D.PROTOCOL    as PROTOCOL_ID, ");
	    sb.append("        D.BAUD        as BAUD,        ");
	    // Fixed values here make the serial attributes and the PARAM string the same for all
	    // points returned by this query.
	    sb.append("        3             BYTESIZE,       ");
	    sb.append("        1             PARITY,         ");
	    sb.append("        0             STOPBITS,       ");
	    sb.append("        d.PORT_NO     as PORT_NO,     ");
	    sb.append("        A.ORG_NO,                     ");
	    sb.append("        0             CHECK_FLAG,     ");
	    sb.append("        20            LIMIT_TIME,     ");
	    sb.append("        F.TERMINAL_ID,                ");
	    sb.append("        A.METER_ID                    ");
	    sb.append("   FROM eas.P_utility_MPED A          ");
	    sb.append("   JOIN eas.r_para_utility_meter D    ");
	    sb.append("     ON a.meter_id = D.meter_id       ");
	    // Joining the run table by CP_NO supplies TERMINAL_ID, which fills the TMID entries of the
	    // id-keyed maps.
	    sb.append("   JOIN R_TMNL_RUN F                  ");
	    sb.append("     ON A.CP_NO = F.CP_NO             ");
	    sb.append("   WHERE F.CP_NO = ?                  ");
		return sb.toString();
	}
    
    /**
     * Builds the OTS point query with readFly written into the thr_fz expression. The text ends in
     * a bare "where", so the caller must append a condition, as getListToOts does with its
     * TERMINAL_ID list.
     */
    private static String getOtsInfoSql(String readFly) {
    	StringBuffer sb = new StringBuffer();
    	sb.append(" SELECT                                                                                                          ");
    	sb.append("     a.mped_id,                                                                                                  ");
    	sb.append("     CASE                                                                                                        ");
    	// A missing value from either code table falls back to 220 or 50. With readFly 2 and both
    	// defaults, wiring mode '1' gives 220 × 50 / 1000 × 2 = 22, and any other mode multiplies
    	// by 3 as well, giving 66.
    	sb.append("         WHEN b.WIRING_MODE = '1' THEN nvl(c.EXTEND_CONTENT01, 220) * nvl(d.EXTEND_CONTENT02, 50) /1000 * "+ readFly + "  ");
    	sb.append("         ELSE nvl(c.EXTEND_CONTENT01, 220) * nvl(d.EXTEND_CONTENT02, 50) * 3 /1000 * " +readFly+ "                       ");
    	sb.append("     END thr_fz,                                                                                                 ");
    	// A meter without a rate flag, or with no d_meter row at all, reads as 1.
    	sb.append("     nvl(b.multirate_falg,1) as multirate_falg,                                                                  ");
    	sb.append("     a.issue_flag as para_status,                                                                  \t\t\t\t");
    	// The change date is returned as an eight-digit yyyymmdd string, or null when chg_data is
    	// null.
    	sb.append("     to_char(a.chg_data,'yyyymmdd') as debug_time                                                                ");
    	sb.append(" FROM                                                                                                            ");
    	sb.append("     p_mped a join                                                                                               ");
    	sb.append("     r_tmnl_run e on a.cp_no=e.cp_no                                                                             ");
    	// The three left joins keep every point of the terminal even when its meter or code rows
    	// are missing; the nvl defaults above then fill the gaps.
    	sb.append("         LEFT JOIN                                                                                               ");
    	sb.append("     d_meter b ON a.meter_id = b.meter_id                                                                        ");
    	sb.append("         LEFT JOIN                                                                                               ");
    	sb.append("     sP_STANDARD_CODE c ON b.VOLT_CODE = c.CODE_VALUE                                                            ");
    	sb.append("         AND c.CODE_TYPE_CODE = 'voltageRank'                                                                    ");
    	sb.append("         LEFT JOIN                                                                                               ");
    	sb.append("     sP_STANDARD_CODE d ON b.RATED_CURRENT = d.CODE_VALUE                                                        ");
    	sb.append("         AND d.CODE_TYPE_CODE = 'meterRcSort'                                                                    ");
    	// Must stay the last piece of text, since the caller's clause starts directly with "
    	// e.TERMINAL_ID".
    	sb.append("    where                                                                                  \t\t\t\t\t    ");
    	return sb.toString();
    }
    
    
    /**
     * Like getTerminalInfo, but it reads only terminals with a RUN_DATE and takes points from
     * P_UTILITY_MPED. Each point adds just two index-keyed entries, MPINDEX and MPID. commAddr2Map
     * stays empty, and no meter id map or id-keyed list is set. It returns null for a null or
     * empty list and keeps a non-delete document only when it has at least one point index.
     */
    private static List<ObjectBz> getTerminalInfoBP(Connection con, List<String> list, boolean isDel) throws Exception {
        if(list != null && list.size() != 0){
            // Same placeholder building as in getTerminalInfo: one " ?," per id, with the last
            // comma trimmed.
            StringBuffer wheresql = new StringBuffer(" AND RUN.TERMINAL_ID IN ( ");
            //先循环拼terminalId将来做in 条件
            for (int i = 0; i < list.size(); i++) {
                wheresql.append(" ?,");
            }
            wheresql.delete(wheresql.length() - 1, wheresql.length());
            wheresql.append(" ) ");
            List<ObjectBz> doclist = new ArrayList<ObjectBz>();
            ObjectBz objBz = null;
                // The BP terminal query adds a RUN_DATE not-null filter, so terminals without a
                // run date are left out entirely.
                ResultSet rs =
                    DBUtils.executeQuery(con, GET_TMNL_RUN_INFO_SQL_BP +
                                         wheresql, list.toArray());
                //在循环获取采集点信息
                while (rs.next()) {
                    objBz = new ObjectBz();
                    objBz.setAreaCode(rs.getString("AREA_CODE"));
                    objBz.setTermAdd(rs.getString("TERMINAL_ADDR"));
                    objBz.setTmnlId(rs.getString("TERMINAL_ID"));
                    objBz.setDepartCode(rs.getString("ORG_NO"));
                    objBz.setProtocolId(rs.getString("PROTOCOL_ID"));
                    //查询采集点（测量点）信息
                    if (!isDel) {
                        String cpNo = rs.getString("CP_NO");
                        // Column lookups by name are case-insensitive in JDBC, so "MPED_INDEX" and
                        // "MPED_ID" below match the lowercase aliases in GET_MPED_INFO_SQL_BP.
                        ResultSet rs2 =
                            DBUtils.executeQuery(GET_MPED_INFO_SQL_BP, new String[]{cpNo});
                        Map<String, String> pointNum2Map = new HashMap<String, String>();
                        Map<String, String> commAddr2Map = new HashMap<String, String>();
                        Map<String, String> userFlagMap = new HashMap<String, String>();
                        List<Map<String, String>> meterAttributeList =
                            new ArrayList<Map<String, String>>();
                        while (rs2.next()) {
                            Map<String, String> meterAttribute =
                                new HashMap<String, String>();
                            String mpedIndex = rs2.getString("MPED_INDEX");
                            if (StringUtil.isBlank(mpedIndex)) {
                                //测量点索引为空则跳过该条数据
                                continue;
                            }
                            String MPED_ID = rs2.getString("MPED_ID");
                            // As elsewhere, a repeated index keeps the point id of its last row.
                            pointNum2Map.put(mpedIndex, MPED_ID);

                            String userFlag = rs2.getString("USERFLAG");
                            userFlagMap.put(mpedIndex, userFlag);

                            // Keys use the index, so "MPINDEX#2" maps to "2" and "MPID#2" maps to
                            // the point id of index 2.
                            meterAttribute.put("MPINDEX" + SEPARATOR +
                                               mpedIndex, mpedIndex);
                            meterAttribute.put("MPID" + SEPARATOR +
                                               mpedIndex, MPED_ID);
                            meterAttributeList.add(meterAttribute);
                        }
                        
						// Same fallback rule as getTerminalInfo, here reading the index-1 row from
						// P_UTILITY_MPED.
						if (userFlagMap.get("1") == null || userFlagMap.get("1").isEmpty()){
							ResultSet rs3 =
							       DBUtils.executeQuery(GET_MPED_IDX_SQL_BP, new String[]{cpNo});
					        	if (rs3.next()){        	
					        		pointNum2Map.put("1", rs3.getString("MPED_ID"));
					        		userFlagMap.put("1", rs3.getString("USERFLAG"));
					        	}
						}
                        objBz.setPointNum(pointNum2Map);
                        // Attached empty, since this method records no addresses.
                        objBz.setCommAddr(commAddr2Map);
                        objBz.setUserFlag(userFlagMap);
                        objBz.setMeterAttribute(meterAttributeList);
                        Map<String, String> PortNumMap =
                            new HashMap<String, String>();
                        PortNumMap.put("1", "1");
                        objBz.setPortNum(PortNumMap);
                        if (pointNum2Map.size() >= 1) {
                            doclist.add(objBz);
                        }
                    } else {
                        doclist.add(objBz);
                    }

                }
                return doclist;
            }
        return null;
    }
    
    /**
     * Extends the shared terminal query with a RUN_DATE filter; getTerminalInfoBP appends its IN
     * clause after it the same way.
     */
    public static final String GET_TMNL_RUN_INFO_SQL_BP = " SELECT CP.ORG_NO, RUN.TERMINAL_ID, RUN.CP_NO, RUN.TERMINAL_ADDR, RUN.AREA_CODE, MD.PROTOCOL_ID" +
		 " FROM R_CP CP, R_TMNL_RUN RUN, R_TMNL_MODEL MD" +
		 " WHERE CP.CP_NO = RUN.CP_NO AND RUN.RTUMODEL_ID = MD.RTUMODEL_ID and RUN.RUN_DATE is not null";
    
    /**
     * Returns the three-column point query over P_UTILITY_MPED for one CP_NO; it has no meter or
     * collection joins.
     */
    private static String getMpedInfoSqlBP() {
		String sql = 
				"select p.USERFLAG   as USERFLAG, "+
				"  p.mped_id    as mped_id, "+
				" p.mped_index as mped_index "+    
				" from P_UTILITY_MPED p "+
				" where p.cp_no = ?";
		return sql;
	}
	
    /**
     * Initialised after the static block; it is only read when getTerminalInfoBP runs, by which
     * time class initialisation has finished.
     */
    public static final String GET_MPED_INFO_SQL_BP = getMpedInfoSqlBP();
    /**
     * Index-1 lookup over P_UTILITY_MPED for the BP fallback; getTerminalInfoBP reads only its
     * first row.
     */
    public static final String GET_MPED_IDX_SQL_BP = " SELECT /*+ index(P_MPED LOC_P_MPED_CP_NO)*/MPED_ID, MPED_INDEX, USERFLAG FROM P_UTILITY_MPED WHERE CP_NO = ? and MPED_INDEX=1";
}
