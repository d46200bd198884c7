/*
 * Incoming side of one accepted connection: remote address, input stream, closed state,
 * attachment.
 */
package com.cyvolio.netty.stat.util.net;

import java.io.IOException;
import java.io.InputStream;

public interface SocketRequest {

	public Object getAttachment();

	boolean isClosed();
	
	 public String remoteAddr() 
	 throws IOException;
	 
	 public InputStream getInputStream() 
	 throws IOException;

}
