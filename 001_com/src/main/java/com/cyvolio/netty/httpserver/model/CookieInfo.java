package com.cyvolio.netty.httpserver.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cookie names and values to put on a request built on the server side.
 */
public class CookieInfo {

	private Map<String, String> cookies = new LinkedHashMap<String, String>();

	public void addCookie(String name, String value) {
		cookies.put(name, value);
	}

	public Map<String, String> getCookies() {
		return cookies;
	}
}
