package com.cyvolio.common.util;

/**
 * Unchecked exception carrying a message only.
 */
public class XLRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public XLRuntimeException(String errorMsg) {
		super(errorMsg);
	}
}
