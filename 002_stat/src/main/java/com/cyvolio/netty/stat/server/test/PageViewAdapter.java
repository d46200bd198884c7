/*
 * HTTP handler that answers with an HTML greeting echoing the escaped query parameter p, and
 * issues a short-lived "key" cookie when the request carries none.
 */
package com.cyvolio.netty.stat.server.test;

import com.cyvolio.netty.stat.util.net.HttpAdapter;
import com.cyvolio.netty.stat.util.net.HttpCookie;
import com.cyvolio.netty.stat.util.net.HttpRequest;
import com.cyvolio.netty.stat.util.net.HttpResponse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class PageViewAdapter implements HttpAdapter {
	
	public static AtomicInteger countRecieve = new AtomicInteger(0);
	
	/**
	 * Returns a new adapter on each call, not a shared instance.
	 */
	public static PageViewAdapter getInstance() throws IOException 
	{
		return new PageViewAdapter();
	}

	@Override
	public void service(HttpRequest request, HttpResponse response)
			throws IOException 
	{
	
		String param = request.getParameter("p");
		HttpCookie c = request.getCookie("key");
		// Without a "key" cookie the response gets key=01 for 15 seconds on path "/"; a request
		// that sends it back gets no new cookie.
		if (c == null) 
		{
			// 设置cookie
			HttpCookie cookie = new HttpCookie("key", "01");
			cookie.setDomain(".www.test.com");
			cookie.setMaxAge(15);
			cookie.setVersion(1);
			cookie.setPath("/");
			response.addCookie(cookie);
		}
	
		response.setHeader("Content-Type", "text/html");
		StringBuffer strBf = new StringBuffer();
		strBf.append("<html>").append("\r\n");
		strBf.append("<head>").append("\r\n");
		strBf.append("</head>").append("\r\n");
		strBf.append("<body>").append("\r\n");
		// When p is absent, escapeHtml returns null and StringBuffer appends the text "null",
		// giving "Hello world~!null"; ?p=<b> gives "Hello world~!&lt;b&gt;".
		strBf.append("Hello world~!").append(escapeHtml(param)).append("\r\n");
		strBf.append("</body>").append("\r\n");
		strBf.append("</html>").append("\r\n");
		// getBytes uses the platform default charset; the whole page is handed over as one
		// array-backed buffer.
		response.doWrite(ByteBuffer.wrap(strBf.toString().getBytes()));
	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. a<b becomes a&lt;b; null stays
	 * null.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

}
