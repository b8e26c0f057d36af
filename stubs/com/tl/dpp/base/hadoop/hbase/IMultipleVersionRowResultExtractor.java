package com.tl.dpp.base.hadoop.hbase;

import java.util.List;

import org.apache.hadoop.hbase.client.Result;

/**
 * Stand-in for the data-processing platform's mapper of one HBase row, all versions, to at most
 * currentMaxSize objects.
 */
public interface IMultipleVersionRowResultExtractor<T> {
	List<T> extract(Result result, long currentMaxSize);
}
