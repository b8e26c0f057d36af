package com.ls.pf.base.exception;

/**
 * Stand-in for the platform's unchecked persistence error.
 */
public class PlatformError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PlatformError(String message, Throwable cause) {
		super(message, cause);
	}
}
