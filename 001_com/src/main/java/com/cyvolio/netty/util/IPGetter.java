/*
 * Strategy for pulling a client IP string out of an XLHttpRequest.
 */
package com.cyvolio.netty.util;

import com.cyvolio.netty.httpserver.component.XLHttpRequest;

public interface IPGetter {
    String getIP(XLHttpRequest httpObject);
}
