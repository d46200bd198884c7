/*
 * Per-connection handler for SocketService; close() runs when the service stops.
 */
package com.cyvolio.netty.stat.util.net;

import java.io.IOException;

public interface SocketAdapter {
	
	public void service(SocketRequest request, SocketResponse response) 
	throws IOException;
	
	public void close();

}
