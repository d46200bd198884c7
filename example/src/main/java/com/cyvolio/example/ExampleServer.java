package com.cyvolio.example;

import com.cyvolio.netty.httpserver.Bootstrap;

/**
 * Starts the example server: HTTP, SOA and gRPC on the ports of serverconfig.properties. The
 * argument "stop" loads the context and exits.
 */
public class ExampleServer {

	public static void main(String[] args) throws Exception {
		Bootstrap.main(args, new Runnable() {
			@Override
			public void run() {
				System.err.println("example: initial runnable");
			}
		}, new Runnable() {
			@Override
			public void run() {
				System.err.println("example: shutdown runnable");
			}
		}, "classpath:spring-example.xml");
	}
}
