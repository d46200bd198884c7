/*
 * View of one parsed HTTP request: headers, client address bytes, URI, query parameters, cookies,
 * body and method.
 */
package com.cyvolio.netty.stat.util.net;

public interface HttpRequest 
{

	public String getHeader(String headerName);

	// ip
	public byte[] remoteAddr();

	public String requestURI();

	public String getParameter(String param);

	public HttpCookie getCookie(String string);

	public String getCookieString();

	public byte[] getBody();

	public String getMethod();
}
