package com.cyvolio.netty.httpserver.exception;

/**
 * The client IP is not in the white list. One shared instance, without a stack trace.
 */
public class IpAuthError extends Exception {
    private static final long serialVersionUID = 1L;

    public static final IpAuthError INSTANCE = new IpAuthError();

    private IpAuthError() {
        super("IP不在白名单中", null, false, false);
    }
}
