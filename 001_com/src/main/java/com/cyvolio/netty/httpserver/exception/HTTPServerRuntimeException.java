/*
 * Checked runtime-free exception for the HTTP server that carries an optional error code next to
 * its message and cause.
 */
package com.cyvolio.netty.httpserver.exception;

public class HTTPServerRuntimeException extends RuntimeException{
    private static final long serialVersionUID = 1L;
    private String errorCode;


    public HTTPServerRuntimeException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
    }


    public HTTPServerRuntimeException(String errorCode, String errorMsg, Exception e) {
        super(errorMsg, e);
        this.errorCode = errorCode;
    }


    /**
     * Without a code argument errorCode stays null, so getErrorCode returns null for exceptions
     * built this way.
     */
    public HTTPServerRuntimeException(String errorMsg, Exception e) {
        super(errorMsg, e);
    }


    public HTTPServerRuntimeException(String errorMsg) {
        super(errorMsg);
    }


    public String getErrorCode() {
        return this.errorCode;
    }
}
