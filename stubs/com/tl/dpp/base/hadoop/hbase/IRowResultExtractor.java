package com.tl.dpp.base.hadoop.hbase;

import org.apache.hadoop.hbase.client.Result;

/**
 * Stand-in for the data-processing platform's mapper of one HBase row to an object.
 */
public interface IRowResultExtractor<T> {
	T extract(Result result);
}
