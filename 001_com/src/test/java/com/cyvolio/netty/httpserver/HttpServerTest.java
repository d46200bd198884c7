/*
 * Tests the HTTP listener of the shared server through TestServer.http, comparing status, content
 * type and body together in check. HttpTestCmd is a Spring bean whose methods are mapped under
 * /t4. Its RUNS counter lets a test prove that a refused request never reached the command. The
 * whitelist test turns loopback passing off and must restore it, because every test class shares
 * the same server and IPAuthenticator state.
 */
package com.cyvolio.netty.httpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvolio.netty.TestServer;
import com.cyvolio.netty.httpserver.cmd.BaseCmd;
import com.cyvolio.netty.httpserver.cmd.CmdMapper;
import com.cyvolio.netty.httpserver.cmd.annotation.CmdAdmin;
import com.cyvolio.netty.httpserver.component.XLHttpRequest;
import com.cyvolio.netty.httpserver.component.XLHttpResponse;
import com.cyvolio.netty.httpserver.exception.IpAuthError;
import com.cyvolio.netty.util.IPAuthenticator;
import com.cyvolio.niux.common.util.IPUtil;

import java.net.URL;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.stereotype.Service;

public class HttpServerTest {
	static final String PLAIN = "text/plain; charset=UTF-8", HTML = "text/html; charset=UTF-8", JSON = "application/json; charset=UTF-8";

	@Service
	public static class HttpTestCmd extends BaseCmd {
		/**
		 * Counts calls to hi so the forbidden test can show that the command did not run.
		 */
		static final AtomicInteger RUNS = new AtomicInteger();

		@CmdAdmin
		@CmdMapper("/t4/hi")
		public Object hi(XLHttpRequest request, XLHttpResponse response) {
			RUNS.incrementAndGet();
			// A String result is served as text/plain. A missing cookie or parameter prints as
			// "null".
			return "hi " + request.getParameter("name") + " " + request.getCookie("c");
		}

		@CmdMapper("/t4/obj")
		public Object obj(XLHttpRequest request, XLHttpResponse response) {
			// A Map result comes back serialized as JSON.
			return Collections.singletonMap("x", request.getParameter("x"));
		}

		@CmdMapper("/t4/boom")
		public Object boom(XLHttpRequest request, XLHttpResponse response) {
			throw new IllegalStateException("boom");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	static void check(String status, String type, String body, String[] got) {
		assertArrayEquals(new String[] { status, type, body }, got);
	}

	@Test
	public void homePageFromLoopback() throws Exception {
		String[] r = TestServer.http("/", null, null);
		assertEquals("200", r[0]);
		assertEquals(HTML, r[1]);
		String b = r[2];
		assertTrue(b, b.startsWith("<table border=\"1\"><tr><th>功能列表</th><th>信息</th></tr><tr><td>项目名</td><td>test</td></tr>"));
		for (String row : new String[] { "服务器名</td><td>" + IPUtil.getLocalHostName(), "服务器IP</td><td>127.0.0.1", "HTTP服务端口</td><td>" + TestServer.HTTP, "SOA服务端口</td><td>" + TestServer.SOA,
				"echo地址</td><td><a href=\"/echo\">/echo</a>", "服务状态地址</td><td><a href=\"/stat\">/stat</a>" }) {
			assertTrue(row, b.contains("<tr><td>" + row + "</td></tr>"));
		}
		assertTrue(b, b.endsWith("<a href=\"/sOAServer/soaServiceAPIList\">/sOAServer/soaServiceAPIList</a></td></tr></table>"));
	}

	@Test
	public void outsideWhiteListIsForbiddenAndRunsNothing() throws Exception {
		int runs = HttpTestCmd.RUNS.get();
		IPAuthenticator.LOCALHOST_PASS = false;
		IPAuthenticator.reload();
		try {
			check("403", PLAIN, "403 Forbidden", TestServer.http("/", null, null));
			check("403", PLAIN, "403 Forbidden", TestServer.http("/t4/hi?name=a", null, null));
			assertEquals(runs, HttpTestCmd.RUNS.get());
			IPAuthenticator.auth("10.1.2.3");
			IPAuthenticator.auth("172.16.9.9");
			try {
				IPAuthenticator.auth("172.17.0.1");
				fail();
			} catch (IpAuthError expected) {
			}
		} finally {
			// Restored in finally so that later tests on the shared server are not blocked.
			IPAuthenticator.LOCALHOST_PASS = true;
			IPAuthenticator.reload();
		}
		assertEquals("200", TestServer.http("/", null, null)[0]);
	}

	@Test
	public void echo() throws Exception {
		check("200", PLAIN, "ok", TestServer.http("/echo", null, null));
		// A separate raw connection is used because http returns only status, content type and
		// body, not other headers.
		assertEquals("no-cache", new URL("http://127.0.0.1:" + TestServer.HTTP + "/echo").openConnection().getHeaderField("Cache-Control"));
	}

	@Test
	public void commandGetsParametersAndCookies() throws Exception {
		check("200", PLAIN, "hi a K", TestServer.http("/t4/hi?name=a", null, "c=K"));
		// A form POST body with percent-encoded UTF-8 decodes to 中. No cookie was sent, so the
		// cookie prints as null.
		check("200", PLAIN, "hi 中 null", TestServer.http("/t4/hi", "name=%E4%B8%AD", null));
		check("200", JSON, "{\"x\":\"1\"}", TestServer.http("/t4/obj?x=1", null, null));
	}

	@Test
	public void unknownPathAndFailingCommand() throws Exception {
		check("404", PLAIN, "404 Not Found", TestServer.http("/t4/none?x=1", null, null));
		// The exception in boom yields a plain 500 page. The echo afterwards shows the server
		// keeps serving.
		check("500", PLAIN, "500 Internal Server Error", TestServer.http("/t4/boom", null, null));
		check("200", PLAIN, "ok", TestServer.http("/echo", null, null));
	}
}
