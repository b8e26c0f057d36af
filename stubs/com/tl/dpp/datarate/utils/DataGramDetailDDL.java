package com.tl.dpp.datarate.utils;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the column names of the HBase table dpp_datagram_detail: one family, the
 * datagram itself and five int columns (4-byte big-endian).
 */
public class DataGramDetailDDL {
	public static final byte[] familyName = Bytes.toBytes("f");
	public static final byte[] fld_dg = Bytes.toBytes("dg");
	public static final byte[] fld_dgSize = Bytes.toBytes("dgSize");
	public static final byte[] fld_protocolType = Bytes.toBytes("protocolType");
	public static final byte[] fld_dirFlag = Bytes.toBytes("dirFlag");
	public static final byte[] fld_permFlag = Bytes.toBytes("permFlag");
	public static final byte[] fld_pfc = Bytes.toBytes("pfc");
}
