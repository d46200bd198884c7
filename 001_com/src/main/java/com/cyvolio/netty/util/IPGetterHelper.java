package com.cyvolio.netty.util;

import com.cyvolio.netty.httpserver.component.XLHttpRequest;

/**
 * Asks the IPGetter in use for a request's client IP; by default the address of the connection.
 */
public class IPGetterHelper {

    private static IPGetter ipGetter = new IPGetter() {
        @Override
        public String getIP(XLHttpRequest httpObject) {
            return httpObject.getRemoteIp();
        }
    };

    public static String getRequestIp(XLHttpRequest request) {
        return ipGetter.getIP(request);
    }

    public static void setIpGetter(IPGetter ipGetter) {
        IPGetterHelper.ipGetter = ipGetter;
    }
}
