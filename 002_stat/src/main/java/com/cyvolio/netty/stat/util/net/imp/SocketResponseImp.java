package com.cyvolio.netty.stat.util.net.imp;

import com.cyvolio.netty.stat.util.net.SocketResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class SocketResponseImp implements SocketResponse {

	private OutputStream outputStream;
	private Socket socket;

	@Override
	public void doWrite(ByteBuffer buffer) 
	throws IOException 
	{
		 // Writes the bytes from position to limit; for a buffer from ByteBuffer.wrap(array) this is
		 // every wrapped byte.
		 socket.getOutputStream().write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
		
	}

	/**
	 * Must be called before doWrite, which reads this socket.
	 */
	public void setSocket(Socket socket) {
		this.socket = socket;
		
	}

	
}
