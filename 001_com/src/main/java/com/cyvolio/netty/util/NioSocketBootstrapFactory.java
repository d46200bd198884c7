package com.cyvolio.netty.util;

import org.jboss.netty.bootstrap.ServerBootstrap;

/**
 * Socket options shared by the HTTP and SOA servers.
 */
public class NioSocketBootstrapFactory {

	/**
	 * Options without the "child." prefix apply to the listening socket, those with it to each
	 * accepted connection.
	 */
	public static void setBootstrapOptions(ServerBootstrap bootstrap, int connectTimeoutMillis, int receiveBufferSize, int sendBufferSize) {
		for (String prefix : new String[] { "", "child." }) {
			bootstrap.setOption(prefix + "tcpNoDelay", true);
			bootstrap.setOption(prefix + "reuseAddress", true);
			bootstrap.setOption(prefix + "keepAlive", true);
			bootstrap.setOption(prefix + "connectTimeoutMillis", connectTimeoutMillis);
			bootstrap.setOption(prefix + "receiveBufferSize", receiveBufferSize);
			bootstrap.setOption(prefix + "sendBufferSize", sendBufferSize);
		}
	}
}
