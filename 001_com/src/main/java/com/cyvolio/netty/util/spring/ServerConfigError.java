/*
 * An Error carrying a message held in its own field, which the overridden getMessage returns
 * instead of Throwable's.
 */
package com.cyvolio.netty.util.spring;

public class ServerConfigError extends Error {
    private static final long serialVersionUID = 20101031220420L;
    private String errorMessage = null;

    public ServerConfigError(String _errorMessage) {
        errorMessage = _errorMessage;
    }

    @Override
    public String getMessage() {
        return errorMessage;
    }
}
