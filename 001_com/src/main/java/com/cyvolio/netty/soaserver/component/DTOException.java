/*
 * Carries an exception across a remote call as plain fields: class name, message, error code and a
 * business flag. The constructor captures them from a live exception, and getException builds a
 * new exception from them on the receiving side.
 */
package com.cyvolio.netty.soaserver.component;

import com.cyvolio.netty.exception.BaseRuntimeException;
import com.cyvolio.netty.exception.BusinessRuntimeException;
import com.cyvolio.netty.soaserver.exception.SOAServerRuntimeException;

/**
 * 可传输的异常：类名、错误码、消息及是否业务异常
 * 
 */
public class DTOException {
	private String className;
	private String errorCode;
	private String errorMsg;
	/**
	 * getIsBusinessErr treats a null here as false.
	 */
	private Boolean isBusinessErr = false;

	public DTOException(Exception e) {
		this.className = e.getClass().getName();
		this.errorMsg = e.getMessage();
		// Only a BaseRuntimeException carries a code; for any other exception errorCode stays
		// null.
		if (e instanceof BaseRuntimeException) {
			this.errorCode = ((BaseRuntimeException) e).getErrorCode();
		}
		this.isBusinessErr = e instanceof BusinessRuntimeException;
	}

	/**
	 * 重建异常：业务异常还原为BusinessRuntimeException，其他为SOAServerRuntimeException
	 * 
	 * @return
	 */
	public BaseRuntimeException getException() {
		if (getIsBusinessErr()) {
			return new BusinessRuntimeException(errorCode, errorMsg);
		}
		// Non-business errors keep the original class name as a prefix, e.g.
		// "java.lang.IllegalStateException:bad state"; a null message gives
		// "java.lang.IllegalStateException:null".
		return new SOAServerRuntimeException(errorCode, className + ":" + errorMsg);
	}

	public String getClassName() {
		return className;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public Boolean getIsBusinessErr() {
		return Boolean.TRUE.equals(isBusinessErr);
	}
}
