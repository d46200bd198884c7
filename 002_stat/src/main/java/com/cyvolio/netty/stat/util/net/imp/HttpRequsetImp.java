/*
 * Request object built from already-parsed pieces: client address, URL, header map and body, with
 * the method set separately. Cookies are found by scanning the raw Cookie header on each call.
 * Query parameters are parsed from the URL once, on first use.
 */
package com.cyvolio.netty.stat.util.net.imp;

import com.cyvolio.netty.stat.server.http.util.HttpUtils;
import com.cyvolio.netty.stat.util.net.HttpCookie;
import com.cyvolio.netty.stat.util.net.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HttpRequsetImp implements HttpRequest {

    private Logger logger = Logger.getLogger(getClass());

    /**
     * Parameter cache; stays null until the first getParameter call fills it.
     */
    private Map<String, String> map = null;

    private String method;
    private byte[] ip;
    private String url;
    private HashMap<String, String> headers;
    private byte[] body;

    @Override
    public HttpCookie getCookie(String name) {
        String s = headers.get("Cookie");
        if (s == null)
            return null;

        // A match counts only at the header start or right after a space or ';'. For "akey=1;
        // key=2" and name "key", the hit at index 1 is skipped and the one at 8 is used, giving
        // "2".
        int start = s.indexOf(name + "=");
        while (start > 0 && s.charAt(start - 1) != ' ' && s.charAt(start - 1) != ';')
            start = s.indexOf(name + "=", start + 1);
        if (start < 0)
            return null;
        start = s.indexOf('=', start);
        // The value runs to the next ';' or to the end of the header, with no trimming or
        // unquoting.
        int end = s.indexOf(';', start);
        String str = end < 0 ? s.substring(start + 1) : s.substring(start + 1, end);
        return new HttpCookie(name, str);
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    @Override
    public String getParameter(String name) {
        if (map == null)
            map = HttpUtils.splitUrlParameters(url);
        return map.get(name);
    }

    @Override
    public byte[] remoteAddr() {
        return ip;
    }

    @Override
    public String requestURI() {

        return url;
    }

    /**
     * The method is not set here; getMethod returns null until setMethod is called.
     */
    public HttpRequsetImp(byte[] ip, String url, HashMap<String, String> headers, byte[] body) {
        this.ip = ip;
        this.url = url;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    public String getCookieString() {
        return headers.get("Cookie");
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public String getMethod() {
        return method;
    }

}
