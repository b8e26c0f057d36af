/*
 * Reads datagram detail rows from the HBase table dpp_datagram_detail and turns them into
 * DgDetailModel objects. mkKey builds row keys as areaCode_terminalAddr_afn_operTime, so a
 * time-range query becomes a key-range scan over one terminal and afn, which getFilter can narrow
 * further with column conditions. scanAllVersion returns one model per stored version of a row, up
 * to a size limit and by page, while get and getAllVersions each read one row by its exact key.
 * HBase IOExceptions are rethrown wrapped in ResourceHandleException, which must be unchecked
 * because no method declares it.
 */
package com.tl.dppclient.datarate.visitor;

import com.tl.dpp.base.hadoop.exception.ResourceHandleException;
import com.tl.dpp.base.hadoop.hbase.HBaseDMLHelper;
import com.tl.dpp.base.hadoop.hbase.IMultipleVersionRowResultExtractor;
import com.tl.dpp.base.hadoop.hbase.IRowResultExtractor;
import com.tl.dpp.base.utils.DateUtils;
import com.tl.dpp.datarate.utils.DataGramDetailDDL;
import com.tl.dppclient.datarate.model.DgDetailModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableMap;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * 报文明细访问器
 *
 */
public class DgDetailVistor {
	
	/**
	 * 查询报文详单信息
	 * @param areaCode
	 * @param terminalAddr
	 * @param afn
	 * @param fromTime
	 * @param toTime
	 * @param maxReultSize
	 * @param protocolType 规约类型
	 * @param dirFlag 传输方向位
	 * @param permFlag 启动标志位
	 * @param pfc 帧方向计数位
	 * @return
	 */
	public static List<DgDetailModel> scanAllVersion(int areaCode, String terminalAddr, int afn, Date fromTime, Date toTime, long maxReultSize, 
			String protocolType, String dirFlag, String permFlag, String pfc){
		
		// This Date overload converts both bounds with DateUtils.date2Mis and always asks for the
		// first page.
		long fromMil = DateUtils.date2Mis(fromTime);
		long toMil = DateUtils.date2Mis(toTime);
		
		return scanAllVersion(areaCode, terminalAddr, afn, fromMil, toMil, maxReultSize, 1, protocolType, dirFlag, permFlag, pfc);
	}
	
	/**
	 * Builds an AND of equality conditions, one for each argument that is non-empty and numeric;
	 * other arguments add nothing. Returns null when no condition applies, so the scan runs
	 * unfiltered.
	 */
	private static Filter getFilter(String protocolType, String dirFlag, String permFlag, String pfc){
		FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ALL);
		
        // StringUtils.isNumeric accepts only digits, so a value such as -1 adds no condition. A
        // digit string beyond int range passes the check but makes Integer.valueOf throw
        // NumberFormatException.
        if(StringUtils.isNotEmpty(protocolType) && StringUtils.isNumeric(protocolType)){
        	// The value is compared as the 4-byte big-endian form of the int, so it matches only
        	// cells written with the same int encoding.
        	SingleColumnValueFilter filter = new SingleColumnValueFilter(
            		DataGramDetailDDL.familyName, 
            		DataGramDetailDDL.fld_protocolType,
            		CompareFilter.CompareOp.EQUAL, 
            		Bytes.toBytes(Integer.valueOf(protocolType)));
        	
        	filterList.addFilter(filter);
        }
        
        if(StringUtils.isNotEmpty(dirFlag) && StringUtils.isNumeric(dirFlag)){
        	SingleColumnValueFilter filter = new SingleColumnValueFilter(
            		DataGramDetailDDL.familyName, 
            		DataGramDetailDDL.fld_dirFlag,
            		CompareFilter.CompareOp.EQUAL, 
            		Bytes.toBytes(Integer.valueOf(dirFlag)));
        	
        	filterList.addFilter(filter);
        }
        
        if(StringUtils.isNotEmpty(permFlag) && StringUtils.isNumeric(permFlag)){
        	SingleColumnValueFilter filter = new SingleColumnValueFilter(
            		DataGramDetailDDL.familyName, 
            		DataGramDetailDDL.fld_permFlag,
            		CompareFilter.CompareOp.EQUAL, 
            		Bytes.toBytes(Integer.valueOf(permFlag)));
        	
        	filterList.addFilter(filter);
        }
        
        if(StringUtils.isNotEmpty(pfc) && StringUtils.isNumeric(pfc)){
        	SingleColumnValueFilter filter = new SingleColumnValueFilter(
            		DataGramDetailDDL.familyName, 
            		DataGramDetailDDL.fld_pfc,
            		CompareFilter.CompareOp.EQUAL, 
            		Bytes.toBytes(Integer.valueOf(pfc)));
        	
        	filterList.addFilter(filter);
        }
        
        if(filterList.getFilters().size() > 0){
        	return filterList;
        }else{
        	return null;
        }
	}
	
	/**
	 * 报文明细查询，带时间范围，可以多版本
	 * @param areaCode
	 * @param terminalAddr
	 * @param afn
	 * @param fromTime
	 * @param toTime
	 * @param maxReultSize
	 * @param page
	 * @param protocolType 规约类型
	 * @param dirFlag 传输方向位
	 * @param permFlag 启动标志位
	 * @param pfc 帧方向计数位
	 * @return
	 */
	public static List<DgDetailModel> scanAllVersion(int areaCode, String terminalAddr, int afn, long fromTime, long toTime, long maxReultSize, int page,
			String protocolType, String dirFlag, String permFlag, String pfc){

		// The start key is the exact key for fromTime. The end key is the toTime key with a
		// trailing minus sign, which sorts after that key itself but before any longer key that
		// continues it with a digit, since '-' is below '0' in byte order. Times compare as text
		// here, so the key range follows numeric order only when the stored times and both bounds
		// have the same number of digits.
		byte[] fromKey = mkKey(areaCode, terminalAddr, afn, fromTime, null);
		byte[] endKey = mkKey(areaCode, terminalAddr, afn, toTime, "-");

		List<DgDetailModel> allResult = null;

		try {
			Filter filter = getFilter(protocolType, dirFlag, permFlag, pfc);
			
			allResult = HBaseDMLHelper.scanAllVersion("dpp_datagram_detail", 
					fromKey, 
					endKey, 
					Integer.MAX_VALUE, 
					1000, 
					false, 
					maxReultSize, 
					page, 
					filter, 
					new IMultipleVersionRowResultExtractor<DgDetailModel>(){

						@Override
						public List<DgDetailModel> extract(Result result, long currentMaxSize) {
							
							// For a row with no cells the extractor returns null instead of a
							// list.
							NavigableMap<byte[], NavigableMap< byte[], NavigableMap<Long, byte[]>>> map = result.getMap();
							if(map == null){
								return null;
							}
							NavigableMap<byte[], NavigableMap< Long, byte[]>> familyMap = map.get(DataGramDetailDDL.familyName);
							// Each column's map holds every version of that column for this row,
							// and the k-th entries of all six maps are treated as one record. All
							// six columns must therefore be present with matching version counts.
							NavigableMap<Long, byte[]> dgSizes = familyMap.get(DataGramDetailDDL.fld_dgSize);
							NavigableMap<Long, byte[]> dgVals = familyMap.get(DataGramDetailDDL.fld_dg);
							
							NavigableMap<Long, byte[]> protocolTypes = familyMap.get(DataGramDetailDDL.fld_protocolType);
							NavigableMap<Long, byte[]> dirFlags = familyMap.get(DataGramDetailDDL.fld_dirFlag);
							NavigableMap<Long, byte[]> permFlags = familyMap.get(DataGramDetailDDL.fld_permFlag);
							NavigableMap<Long, byte[]> pfcs = familyMap.get(DataGramDetailDDL.fld_pfc);
							
							DgDetailModel item = null;
							List<DgDetailModel> items = new ArrayList<DgDetailModel>();
							long recordNum = 0;
							
							Iterator<byte[]> dgSizeIter = dgSizes.values().iterator();
							Iterator<byte[]> dgIter = dgVals.values().iterator();
							
							Iterator<byte[]> protocolTypeIter = protocolTypes.values().iterator();
							Iterator<byte[]> dirFlagIter = dirFlags.values().iterator();
							Iterator<byte[]> permFlagIter  = permFlags.values().iterator();
							Iterator<byte[]> pfcIter = pfcs.values().iterator();
							
							String[] fldVals = null;
							// afn and operTime come from the row key, split on underscores as
							// fields 2 and 3, which holds only when the area code and terminal
							// address contain no underscore. The area code and terminal address
							// are taken from the method arguments instead.
							String row = Bytes.toString(result.getRow());
							fldVals = row.split("_");
							int afn = Integer.parseInt(fldVals[2]);
							long operTime = Long.parseLong(fldVals[3]);
							
							// Stops at the shorter of the size and datagram version lists, or once
							// currentMaxSize records are built. For example, three versions with
							// currentMaxSize 2 yield two models, both sharing the row's afn and
							// operTime.
							while(dgSizeIter.hasNext() && dgIter.hasNext() && recordNum < currentMaxSize){
								recordNum++;
								
								item = new DgDetailModel();
								
								item.setAreaCode(areaCode);
								item.setTerminalAddr(terminalAddr);
								item.setDgSize(Bytes.toInt(dgSizeIter.next()));
								item.setDgValue(dgIter.next());
								item.setAfn(afn);
								item.setOperTime(operTime);
								
								// The four header iterators advance in step with the datagram
								// iterators, one value per record.
								item.setProtocolType(Bytes.toInt(protocolTypeIter.next()));
								item.setDirFlag(Bytes.toInt(dirFlagIter.next()));
								item.setPermFlag(Bytes.toInt(permFlagIter.next()));
								item.setPfc(Bytes.toInt(pfcIter.next()));
								
								items.add(item);
							}
    						
    						return items;
						}
						
					});
		} catch (IOException e) {
			throw new ResourceHandleException(e);
		}
		
		// A null from the helper becomes an empty list, so callers never get null from this
		// method.
		if(allResult == null){
			allResult = new ArrayList<DgDetailModel>(0);
		}
		
		return allResult;
	}
	
	/**
	 * 按rowkey查询
	 * @param areaCode
	 * @param terminalAddr
	 * @param afn
	 * @param operTime
	 * @return
	 */
	public static DgDetailModel get(int areaCode, String terminalAddr, int afn, long operTime){
		
		// Uses the exact key with no suffix, so only the row for this operTime is read, within the
		// detail column family.
		byte[] key = mkKey(areaCode, terminalAddr, afn, operTime, null);
		
		try {
			return HBaseDMLHelper.get("dpp_datagram_detail", key, DataGramDetailDDL.familyName, 
					new IRowResultExtractor<DgDetailModel>(){
						public DgDetailModel extract(Result result) {
							
							DgDetailModel dgDetail = new DgDetailModel();
							
							byte[] col = null;
							byte[] val = null;
							
							// Cells are matched by qualifier, and an unlisted qualifier is
							// ignored. When a column appears more than once, the last cell read
							// wins.
							for(KeyValue rowKV : result.raw()){
								col = rowKV.getQualifier();
								val = rowKV.getValue();

								if(Arrays.equals(col, DataGramDetailDDL.fld_dgSize)){
									dgDetail.setDgSize(Bytes.toInt(val));	
								} else if (Arrays.equals(col, DataGramDetailDDL.fld_dg)){
									dgDetail.setDgValue(val);
								} else if (Arrays.equals(col, DataGramDetailDDL.fld_protocolType)){
									dgDetail.setProtocolType(Bytes.toInt(val));
								} else if (Arrays.equals(col, DataGramDetailDDL.fld_permFlag)) {
									dgDetail.setPermFlag(Bytes.toInt(val));
								} else if (Arrays.equals(col, DataGramDetailDDL.fld_dirFlag)) {
									dgDetail.setDirFlag(Bytes.toInt(val));
								} else if (Arrays.equals(col, DataGramDetailDDL.fld_pfc)) {
									dgDetail.setPfc(Bytes.toInt(val));
								}
								
								// The area code and terminal address are set inside the loop, so
								// for a row with no cells they stay at 0 and null. afn and
								// operTime are never set here and stay 0.
								dgDetail.setAreaCode(areaCode);
								dgDetail.setTerminalAddr(terminalAddr);
							}
							
							return dgDetail;
						}
						
					});
		} catch (IOException e) {
			throw new ResourceHandleException(e);
		}
	}
	
	/**
	 * 获取明细信息
	 * @param areaCode
	 * @param terminalAddr
	 * @param afn
	 * @param operTime
	 * @return
	 */
	public static DgDetailModel getAllVersions(int areaCode, String terminalAddr, int afn, long operTime){
		
		// Reads the same row and family as get and fills the model the same way, cell by cell,
		// with the last cell of a column winning.
		byte[] key = mkKey(areaCode, terminalAddr, afn, operTime, null);
		
		try {
			return HBaseDMLHelper.get("dpp_datagram_detail", key, DataGramDetailDDL.familyName, 
					new IRowResultExtractor<DgDetailModel>(){
						public DgDetailModel extract(Result result) {
							
							DgDetailModel dgDetail = new DgDetailModel();
							
							byte[] col = null;
							byte[] val = null;
							
							for(KeyValue rowKV : result.raw()){
								col = rowKV.getQualifier();
								val = rowKV.getValue();

								if(Arrays.equals(col, DataGramDetailDDL.fld_dgSize)){
									dgDetail.setDgSize(Bytes.toInt(val));	
								} else if (Arrays.equals(col, DataGramDetailDDL.fld_dg)){
									dgDetail.setDgValue(val);
								} else if (Arrays.equals(col, DataGramDetailDDL.fld_protocolType)){
									dgDetail.setProtocolType(Bytes.toInt(val));
								} else if (Arrays.equals(col, DataGramDetailDDL.fld_permFlag)) {
									dgDetail.setPermFlag(Bytes.toInt(val));
								} else if (Arrays.equals(col, DataGramDetailDDL.fld_dirFlag)) {
									dgDetail.setDirFlag(Bytes.toInt(val));
								} else if (Arrays.equals(col, DataGramDetailDDL.fld_pfc)) {
									dgDetail.setPfc(Bytes.toInt(val));
								}
								
								dgDetail.setAreaCode(areaCode);
								dgDetail.setTerminalAddr(terminalAddr);
							}
							
							return dgDetail;
						}
						
					});
		} catch (IOException e) {
			throw new ResourceHandleException(e);
		}
	}
	
	/**
	 * Joins the four parts with underscores and appends lastPh right after the time with no
	 * separator. For example, (12, "A1", 3, 1000, "-") gives the bytes of "12_A1_3_1000-".
	 */
	private static byte[] mkKey(int areaCode, String terminalAddr, int afn, long operTime, String lastPh){
		StringBuilder sb = new StringBuilder();
		sb.append(areaCode);
		sb.append("_");
		sb.append(terminalAddr);
		sb.append("_");
		sb.append(afn);
		sb.append("_");
		sb.append(operTime);
		if(lastPh != null){
			sb.append(lastPh);
		}
		
		return Bytes.toBytes(sb.toString());
	}
}
