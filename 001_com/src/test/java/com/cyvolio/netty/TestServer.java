/*
 * Starts the one server that all test classes share, at most once per JVM, and gives a helper that
 * sends HTTP requests to it. start first launches the Consul agent stub and then publishes its
 * port and three newly chosen listen ports as system properties. These properties must be set
 * before the Bootstrap.main call so that they are in place while the server boots. http builds its
 * URL from HTTP, so it only works after start has run.
 */
package com.cyvolio.netty;

import com.cyvolio.netty.httpserver.Bootstrap;
import com.cyvolio.stubs.consul.ConsulAgentStub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one server of the test JVM, started once through Bootstrap.main with test-spring.xml on free
 * ports, registered with an in-process Consul stand-in.
 */
public class TestServer {
	/**
	 * Set by start and zero until then. Tests read them to reach each listener.
	 */
	public static int HTTP, SOA, GRPC, CONSUL;
	public static final AtomicInteger INITIAL_RUNS = new AtomicInteger();
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		CONSUL = new ConsulAgentStub().start(0);
		System.setProperty("consul.port", String.valueOf(CONSUL));
		System.setProperty("consulIsEnable", "true");
		System.setProperty("consulServiceName", "test-service");
		System.setProperty("listen_port", String.valueOf(HTTP = freePort()));
		System.setProperty("listen_soa_port", String.valueOf(SOA = freePort()));
		System.setProperty("listen_grpc_port", String.valueOf(GRPC = freePort()));
		Bootstrap.main(new String[0], new Runnable() {
			@Override
			public void run() {
				INITIAL_RUNS.incrementAndGet();
			}
		}, "classpath:test-spring.xml");
		started = true;
	}

	/**
	 * Binds port 0 so the OS picks a free port, then closes the socket so the server can bind that
	 * port later.
	 */
	public static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	/**
	 * GET (body null) or form POST to the test server; returns {status, content type, body}.
	 */
	public static String[] http(String path, String formBody, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTP + path).openConnection();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (formBody != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(formBody.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		// HttpURLConnection throws from getInputStream for 4xx and 5xx codes, so those bodies come
		// from the error stream instead. The error stream can be null, and the loop then yields an
		// empty body.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return new String[] { String.valueOf(status), c.getContentType(), new String(out.toByteArray(), StandardCharsets.UTF_8) };
	}
}
