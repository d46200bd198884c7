/*
 * Wraps a decoded Netty request together with its remote IP and parses everything in the
 * constructor. The path and query parameters come from the URI. For a form-urlencoded body, the
 * body's fields are added to those from the query. The Cookie header is decoded into a
 * name-to-value map. The getters then read only these maps and the underlying headers.
 */
package com.cyvolio.netty.httpserver.component;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jboss.netty.handler.codec.http.Cookie;
import org.jboss.netty.handler.codec.http.CookieDecoder;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

/**
 * One HTTP request and the client's address: path, parameters from the query and a form body,
 * headers and cookies.
 */
public class XLHttpRequest {

	private final HttpRequest request;
	private final String remoteIp;
	private final String path;
	private final Map<String, List<String>> parameters;
	private final Map<String, String> cookies = new LinkedHashMap<String, String>();

	public XLHttpRequest(HttpRequest request, String remoteIp) {
		this.request = request;
		this.remoteIp = remoteIp;

		QueryStringDecoder query = new QueryStringDecoder(request.getUri());
		this.path = query.getPath();
		// Copied into an insertion-ordered map so that form fields can be added without touching
		// the decoder's own map.
		this.parameters = new LinkedHashMap<String, List<String>>(query.getParameters());

		String contentType = request.headers().get(HttpHeaders.Names.CONTENT_TYPE);
		// startsWith also accepts a charset suffix such as "application/x-www-form-urlencoded;
		// charset=UTF-8", and a body with nothing readable is skipped.
		if (contentType != null && contentType.startsWith(HttpHeaders.Values.APPLICATION_X_WWW_FORM_URLENCODED)
				&& request.getContent().readable()) {
			String form = request.getContent().toString(Charset.forName("UTF-8"));
			// false tells the decoder the string has no path part, so "a=1&b=2" parses as
			// parameters. A field already in the query gets its body values appended: ?a=1 plus
			// body a=2 gives [1, 2], and getParameter("a") returns "1".
			for (Map.Entry<String, List<String>> entry : new QueryStringDecoder(form, false).getParameters().entrySet()) {
				if (parameters.containsKey(entry.getKey())) {
					parameters.get(entry.getKey()).addAll(entry.getValue());
				} else {
					parameters.put(entry.getKey(), entry.getValue());
				}
			}
		}

		String cookieHeader = request.headers().get(HttpHeaders.Names.COOKIE);
		if (cookieHeader != null) {
			for (Cookie cookie : new CookieDecoder().decode(cookieHeader)) {
				// A repeated cookie name keeps the last value decoded.
				cookies.put(cookie.getName(), cookie.getValue());
			}
		}
	}

	/**
	 * The URI without its query.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * The first value of the parameter, or null.
	 */
	public String getParameter(String name) {
		List<String> values = parameters.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public Map<String, List<String>> getParameters() {
		return parameters;
	}

	public String getHeader(String name) {
		return request.headers().get(name);
	}

	public String getCookie(String name) {
		return cookies.get(name);
	}

	public Map<String, String> getCookies() {
		return cookies;
	}

	public String getRemoteIp() {
		return remoteIp;
	}
}
