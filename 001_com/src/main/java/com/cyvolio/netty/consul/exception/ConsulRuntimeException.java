/*
 * Unchecked exception for Consul failures; each constructor hands its code, message and cause
 * straight to BaseRuntimeException.
 */
package com.cyvolio.netty.consul.exception;

import com.cyvolio.netty.exception.BaseRuntimeException;

public class ConsulRuntimeException extends BaseRuntimeException {
	
	private static final long serialVersionUID = 1L;

	public ConsulRuntimeException(String errorCode, String errorMsg) {
		super(errorCode, errorMsg);
	}
	
	public ConsulRuntimeException(String errorCode, String errorMsg,Exception e) {
		super(errorCode, errorMsg,e);
	}

	public ConsulRuntimeException(String errorMsg, Exception e) {
		super(errorMsg, e);
	}
	
	/**
	 * ServiceClient throws this form when the service name is blank or the HTTP port is not
	 * positive.
	 */
	public ConsulRuntimeException(String errorMsg) {
		super(errorMsg);
	}

}
