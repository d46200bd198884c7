package com.cyvolio.netty.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Port checks made before a server binds.
 */
public class NetUtil {

	/**
	 * Throws when the port cannot be bound on this host.
	 */
	public static void checkSocketPortBind(int port) throws IOException {
		ServerSocket socket = new ServerSocket();
		try {
			socket.bind(new InetSocketAddress(port));
		} catch (IOException e) {
			throw new IOException("端口[" + port + "]已被占用", e);
		} finally {
			socket.close();
		}
	}
}
