/*
 * Response an adapter builds: status, headers, cookies, body via doWrite, and a serverClose flag;
 * HttpResponseImp stores these behind getters.
 */
package com.cyvolio.netty.stat.util.net;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface HttpResponse 
{
	public void setStatus(int status);

	public void setContentType(String type);

	public void setHeader(String name, String value);

	public void setContentLength(int length);
	
	public void doWrite(ByteBuffer wrap) throws IOException;

	public void addCookie(HttpCookie cookie);

	public void setServerClose(boolean b);
	
	public boolean isServerClose();
}
