/*
 * Lets an SOA command reuse an HTTP command method: it builds a GET request in memory and calls
 * the method through reflection, without going through the page dispatcher. The response object
 * given to the method is created and then discarded, so only the returned value reaches the
 * caller.
 */
package com.cyvolio.netty.soaserver.cmd;

import com.cyvolio.netty.httpserver.cmd.BaseCmd;
import com.cyvolio.netty.httpserver.component.XLHttpRequest;
import com.cyvolio.netty.httpserver.component.XLHttpResponse;
import com.cyvolio.netty.httpserver.model.CookieInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Map;

import org.jboss.netty.handler.codec.http.CookieEncoder;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpVersion;

/**
 * SOA命令基类：Spring bean 实现 @CmdSOAInterface 接口即成为SOA命令
 *
 */
public abstract class BaseSOACmd {

	/**
	 * 以给定参数及cookie构造请求，执行HTTP命令的方法并返回其结果
	 * 
	 * @param httpCmd
	 * @param methodName
	 * @param param
	 * @param cookieInfo
	 * @return
	 * @throws Exception
	 */
	public Object getHTTPMethodResultWithCookie(BaseCmd httpCmd, String methodName, Map<String, String> param, CookieInfo cookieInfo) throws Exception {
		// Parameters become a URL-encoded query on path "/": {a="x y", b=null} gives "/?a=x+y&b=",
		// and a null or empty map gives just "/".
		StringBuilder uri = new StringBuilder("/");
		if (param != null) {
			char separator = '?';
			for (Map.Entry<String, String> entry : param.entrySet()) {
				uri.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
				separator = '&';
			}
		}
		HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri.toString());
		if (cookieInfo != null && !cookieInfo.getCookies().isEmpty()) {
			// false selects client-side encoding, which yields the value for a request's Cookie
			// header.
			CookieEncoder encoder = new CookieEncoder(false);
			for (Map.Entry<String, String> cookie : cookieInfo.getCookies().entrySet()) {
				encoder.addCookie(cookie.getKey(), cookie.getValue());
			}
			request.headers().set(HttpHeaders.Names.COOKIE, encoder.encode());
		}

		// Only a public method with exactly (XLHttpRequest, XLHttpResponse) parameters is found,
		// otherwise NoSuchMethodException; the request's remote IP is fixed as 127.0.0.1.
		Method method = httpCmd.getClass().getMethod(methodName, XLHttpRequest.class, XLHttpResponse.class);
		try {
			return method.invoke(httpCmd, new XLHttpRequest(request, "127.0.0.1"), new XLHttpResponse());
		} catch (InvocationTargetException e) {
			// The method's own exception is rethrown unwrapped; an Error cause keeps the
			// InvocationTargetException wrapper.
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw e;
		}
	}
}
