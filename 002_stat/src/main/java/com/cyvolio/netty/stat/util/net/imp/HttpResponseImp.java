/*
 * Mutable response record that an adapter fills in through the HttpResponse methods; the getters
 * then expose status, body bytes, cookies, content type and headers.
 */
package com.cyvolio.netty.stat.util.net.imp;

import com.cyvolio.netty.stat.util.net.HttpCookie;
import com.cyvolio.netty.stat.util.net.HttpResponse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class HttpResponseImp implements HttpResponse
{

	// 200 unless the adapter sets another status.
	private int processCode = 200;
	private byte[] message;
	
	@Override
	public void addCookie(HttpCookie cookie) 
	{
		cookies.add(cookie);
	}



	@Override
	public void doWrite(ByteBuffer buffer) 
	throws IOException 
	{
		// Copies the bytes from position to limit, so the caller may reuse its buffer; each call
		// replaces the earlier body instead of appending. It needs an array-backed buffer, since
		// array() throws for direct or read-only ones.
		message = Arrays.copyOfRange(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.arrayOffset() + buffer.limit());
	}



	@Override
	public void setContentLength(int length) 
	{
		headers.put("Content-Length", Integer.toString(length));
	}

	@Override
	public void setContentType(String type) 
	{
		// Only this setter updates contentType; setHeader("Content-Type", …), which
		// PageViewAdapter uses, changes the header map alone.
		this.contentType = type;
		headers.put("Content-Type", type);
	}

	@Override
	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	@Override
	public void setStatus(int status) {
		processCode = status;
	}

	private List<HttpCookie> cookies = new ArrayList<HttpCookie>();

	private String contentType;
	
	public int getProcessCode()
	{
		return processCode;
	}

	public byte[] getMessage() 
	{
		return message;
	}

	public List<HttpCookie> getCookies() {
		return cookies;
	}

	public String getContentType() {
		return contentType;
	}


	/**
	 * Header names are map keys, so setting a name again replaces its value.
	 */
	private HashMap<String, String> headers = new HashMap<String, String>(10);

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	private boolean serverClose = false;
	
	@Override
	public void setServerClose(boolean b) 
	{
		this.serverClose = b;
	}

	@Override
	public boolean isServerClose() 
	{
		return serverClose;
	}

}
