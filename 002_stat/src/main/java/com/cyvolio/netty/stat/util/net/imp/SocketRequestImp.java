/*
 * SocketRequest over one accepted Socket supplied by setSocket, which must be called before any
 * other method; getAttachment always returns null.
 */
package com.cyvolio.netty.stat.util.net.imp;

import com.cyvolio.netty.stat.util.net.SocketRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class SocketRequestImp implements SocketRequest {

	private Socket socket;


	@Override
	public String remoteAddr() 
	throws IOException 
	{
		return socket.getRemoteSocketAddress().toString();
	}

	@Override
	public InputStream getInputStream() 
	throws IOException 
	{
		return socket.getInputStream();
	}

	public void setSocket(Socket socket) 
	{
		this.socket = socket;
	}

	@Override
	public boolean isClosed() 
	{
		return this.socket.isClosed();
	}

	@Override
	public Object getAttachment() {
		
		return null;
	}

}
