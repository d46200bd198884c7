/*
 * Unchecked exception that can carry an error code beside its message and cause; the constructors
 * without an errorCode argument leave the code null.
 */
package com.cyvolio.netty.exception;

/**
 * Base of the framework's unchecked exceptions: a message, an optional cause and an optional error
 * code.
 */
public class BaseRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    /**
     * Set only by the two constructors taking errorCode and never changed afterwards, so
     * getErrorCode may return null.
     */
    private String errorCode;


    public BaseRuntimeException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
    }


    public BaseRuntimeException(String errorCode, String errorMsg, Exception e) {
        super(errorMsg, e);
        this.errorCode = errorCode;
    }


    public BaseRuntimeException(String errorMsg, Exception e) {
        super(errorMsg, e);
    }


    public BaseRuntimeException(String errorMsg) {
        super(errorMsg);
    }


    public BaseRuntimeException(Exception e) {
        super(e);
    }


    public String getErrorCode() {
        return this.errorCode;
    }
}
