/*
 * Unchecked exception for the SOA server that carries a message and, optionally, an error code and
 * a cause; each constructor passes its arguments straight to BaseRuntimeException.
 */
package com.cyvolio.netty.soaserver.exception;

import com.cyvolio.netty.exception.BaseRuntimeException;

public class SOAServerRuntimeException extends BaseRuntimeException {
    private static final long serialVersionUID = 1L;

    public SOAServerRuntimeException(String errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }

    public SOAServerRuntimeException(String errorCode, String errorMsg, Exception e) {
        super(errorCode, errorMsg, e);
    }

    public SOAServerRuntimeException(String errorMsg, Exception e) {
        super(errorMsg, e);
    }

    public SOAServerRuntimeException(String errorMsg) {
        super(errorMsg);
    }
}
