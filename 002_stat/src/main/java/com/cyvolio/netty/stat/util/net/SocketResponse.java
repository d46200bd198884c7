/*
 * Outgoing side of one socket connection; doWrite sends the buffer's bytes.
 */
package com.cyvolio.netty.stat.util.net;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface SocketResponse {

	public void doWrite(ByteBuffer wrap) 
	throws IOException;
	
}
