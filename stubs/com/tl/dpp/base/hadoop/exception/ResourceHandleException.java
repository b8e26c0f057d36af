package com.tl.dpp.base.hadoop.exception;

/**
 * Stand-in for the data-processing platform's unchecked error of a storage access.
 */
public class ResourceHandleException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ResourceHandleException(Throwable cause) {
		super(cause);
	}
}
