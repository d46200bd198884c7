/*
 * Tests the SOA RPC path end to end: the Demo bean implements IDemo on the server, and
 * SOAClientFactory proxies call it over the SOA port. A proxy is configured with host, port and
 * sign key. The tests cover command listing with filters, result mapping, default arguments,
 * exception transport, retries, a split response header, asynchronous methods, admin and sign-key
 * refusals, an HTTP command reached through a cookie, and DTOBase generics. Some tests point
 * proxies at fake local sockets to control what the client sees.
 */
package com.cyvolio.netty.soaserver;

import static org.junit.Assert.*;

import com.cyvolio.netty.TestServer;
import com.cyvolio.netty.exception.BusinessRuntimeException;
import com.cyvolio.netty.httpserver.cmd.BaseCmd;
import com.cyvolio.netty.httpserver.component.XLHttpRequest;
import com.cyvolio.netty.httpserver.component.XLHttpResponse;
import com.cyvolio.netty.httpserver.model.CookieInfo;
import com.cyvolio.netty.soaserver.client.SOAClientFactory;
import com.cyvolio.netty.soaserver.cmd.BaseSOACmd;
import com.cyvolio.netty.soaserver.cmd.annotation.*;
import com.cyvolio.netty.soaserver.cmd.common.args.SOACmdArg;
import com.cyvolio.netty.soaserver.component.*;
import com.cyvolio.netty.soaserver.exception.SOAServerRuntimeException;
import com.cyvolio.netty.util.IPAuthenticator;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.stereotype.Service;

public class SOARpcTest {
	public interface IBase {
		String base();
	}

	@CmdSOAInterface
	public interface IDemo extends IBase {
		String echo(String s);
		Dto dto(Dto d);
		List<Dto> list(int n);
		SOAListResponse<Dto> page(int n);
		String defaults(String s, int n, boolean b, char c, Dto d);
		String primitives(int n, long l);
		String fail(boolean business);
		/**
		 * Its method is listed as asynchronous, and the caller does not wait for it to finish (see
		 * retryAndAsyn).
		 */
		@CmdSOAMethodAsyn void asyn();
		/**
		 * With two retries a failing call opens three connections in total, which retryAndAsyn
		 * counts.
		 */
		@CmdSOAMethodRetry(retryCount = 2) String retry();
		@CmdSOAAdmin String admin();
		String viaHttp(String p, String cookie);
	}

	public static class Dto {
		String name;
		int n;
		Dto(String name, int n) { this.name = name; this.n = n; }
	}

	public static class HelloCmd extends BaseCmd {
		public String hello(XLHttpRequest request, XLHttpResponse response) {
			return request.getParameter("p") + "/" + request.getCookie("c");
		}
	}

	/**
	 * Counted down by Demo.asyn only after its 500 ms sleep, so the test can see that the proxy
	 * returned earlier.
	 */
	static final CountDownLatch ASYN = new CountDownLatch(1);

	@Service
	public static class Demo extends BaseSOACmd implements IDemo {
		public String base() { return "base"; }
		public String echo(String s) { return s; }
		public Dto dto(Dto d) { return new Dto(d.name + "!", d.n + 1); }
		public List<Dto> list(int n) {
			List<Dto> l = new ArrayList<Dto>();
			for (int i = 0; i < n; i++) l.add(new Dto("d" + i, i));
			return l;
		}
		public SOAListResponse<Dto> page(int n) {
			SOAListResponse<Dto> r = new SOAListResponse<Dto>(Dto.class);
			r.setDataList(list(n));
			return r;
		}
		/**
		 * A char '\0' prints as 0 through the int cast, and a null Dto prints as "null".
		 */
		public String defaults(String s, int n, boolean b, char c, Dto d) { return s + n + b + (int) c + d; }
		public String primitives(int n, long l) { return n + "," + l; }
		public String fail(boolean business) {
			if (business) throw new BusinessRuntimeException("E42", "bad input");
			throw new IllegalStateException("boom");
		}
		public void asyn() {
			try { Thread.sleep(500); } catch (InterruptedException e) { }
			ASYN.countDown();
		}
		public String retry() { return "ok"; }
		public String admin() { return "admin"; }
		public String viaHttp(String p, String cookie) {
			CookieInfo ci = new CookieInfo();
			ci.addCookie("c", cookie);
			try {
				// Runs HelloCmd.hello with parameter p and cookie c, so the result is "p/cookie".
				return (String) getHTTPMethodResultWithCookie(new HelloCmd(), "hello", Collections.singletonMap("p", p), ci);
			} catch (Exception e) { throw new RuntimeException(e); }
		}
	}

	static SOAServiceCmdFactory factory;
	static IDemo demo;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// Both the command factory and the default proxy use an empty sign key. A proxy with
		// another key is refused later.
		factory = new SOAServiceCmdFactory("test", props("", TestServer.SOA));
		demo = demo("", TestServer.SOA);
	}

	static Properties props(String signKey, int port) {
		Properties p = new Properties();
		p.setProperty("ServiceHost", "127.0.0.1");
		p.setProperty("ServicePort", String.valueOf(port));
		p.setProperty("SignKey", signKey);
		return p;
	}

	/**
	 * The port parameter lets tests point a proxy at fake servers as well as at the real SOA port.
	 */
	static IDemo demo(String signKey, int port) {
		return (IDemo) new SOAClientFactory(new SOAServiceBase("test", props(signKey, port))).getObject(IDemo.class);
	}

	/**
	 * A null filter argument leaves that criterion open. Results are collected as
	 * "Interface.method" names.
	 */
	static Set<String> names(String iface, Boolean asyn, Boolean admin) throws Exception {
		SOACmdArg arg = new SOACmdArg();
		arg.setInterfaceName(iface);
		arg.setIsAsynMethod(asyn);
		arg.setIsAdmin(admin);
		Set<String> s = new HashSet<String>();
		for (RpcOutput o : factory.getSoaCmdService().findSOACmd(arg)) s.add(o.getSimpleName());
		return s;
	}

	@Test
	public void findAndGetSOACmd() throws Exception {
		String iface = IDemo.class.getName();
		Set<String> all = names(null, null, null), mine = names(iface, null, null);
		assertTrue(all.containsAll(mine) && all.contains("ISOACmdService.findSOACmd") && mine.contains("IDemo.base"));
		// getMethods on IDemo includes the inherited base, so it counts 12. The false/false filter
		// drops asyn and admin, leaving 10.
		assertEquals(IDemo.class.getMethods().length, mine.size());
		assertEquals(Collections.singleton("IDemo.asyn"), names(iface, true, null));
		assertEquals(Collections.singleton("IDemo.admin"), names(iface, null, true));
		assertEquals(mine.size() - 2, names(iface, false, false).size());
		Set<String> admins = names(null, null, true);
		assertTrue(admins.contains("ISOACmdService.getSOACmd") && admins.contains("IDemo.admin") && !admins.contains("IDemo.echo"));
		assertTrue(names(null, true, null).contains("IDemo.asyn") && !names(null, true, null).contains("IDemo.echo"));

		// Looking up the first command's guid must give back the same command, and an unknown guid
		// gives null.
		RpcOutput one = factory.getSoaCmdService().findSOACmd(null).get(0);
		assertEquals(one.getName(), factory.getSoaCmdService().getSOACmd(one.getGuid()).getName());
		assertNull(factory.getSoaCmdService().getSOACmd("no-such-guid"));
	}

	@Test
	public void proxyResults() throws Exception {
		assertEquals("héllo 中文", demo.echo("héllo 中文"));
		assertEquals("base", demo.base());
		Dto d = demo.dto(new Dto("a", 1));
		assertEquals("a!", d.name);
		assertEquals(2, d.n);
		assertEquals("d1", demo.list(2).get(1).name);
		SOAListResponse<Dto> page = demo.page(3);
		assertEquals("d2", page.getDataList().get(2).name);
		assertEquals("d0", page.getData().name);

		RpcOutput out = new RpcOutput();
		out.setRpcObject(IDemo.class, IDemo.class.getMethod("defaults", String.class, int.class, boolean.class, char.class, Dto.class));
		// Only one argument is given for five parameters. The missing ones become defaults, so the
		// result is "x" + 0 + false + 0 + null, which is "x0false0null".
		out.setMethodObjectArgs(new Object[] { "x" }, "");
		assertEquals("x0false0null", factory.invokeRpcOutput(out));
		out = new RpcOutput();
		out.setRpcObject(IDemo.class, IDemo.class.getMethod("primitives", int.class, long.class));
		out.setMethodObjectArgs(null, "");
		assertEquals("0,0", factory.invokeRpcOutput(out));
	}

	@Test
	public void exceptionsReachCaller() {
		try {
			demo.fail(true);
			fail();
		} catch (BusinessRuntimeException e) {
			assertEquals("E42", e.getErrorCode());
			assertEquals("bad input", e.getMessage());
		}
		try {
			demo.fail(false);
			fail();
		} catch (SOAServerRuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("boom"));
		}
	}

	@Test
	public void retryAndAsyn() throws Exception {
		// The fake server accepts each connection and closes it at once, so every attempt fails.
		// One call plus two retries gives 3 accepts.
		final ServerSocket ss = new ServerSocket(0);
		final AtomicInteger accepts = new AtomicInteger();
		new Thread() {
			public void run() {
				try {
					while (true) {
						ss.accept().close();
						accepts.incrementAndGet();
					}
				} catch (Exception e) { }
			}
		}.start();
		try {
			demo("", ss.getLocalPort()).retry();
			fail();
		} catch (Exception e) {
			assertEquals(3, accepts.get());
		} finally {
			ss.close();
		}

		// The relay forwards one request line to the real SOA port and reads a 10-character length
		// header followed by that many body bytes. It sends the header back in two parts, 4 and 6
		// bytes, 200 ms apart, so the client must reassemble a split header.
		final ServerSocket relay = new ServerSocket(0);
		new Thread() {
			public void run() {
				try (Socket c = relay.accept(); Socket s = new Socket("127.0.0.1", TestServer.SOA)) {
					s.getOutputStream().write((new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8")).readLine() + "\r\n").getBytes("UTF-8"));
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] head = new byte[10], body;
					in.readFully(head);
					in.readFully(body = new byte[Integer.parseInt(new String(head))]);
					c.getOutputStream().write(head, 0, 4);
					c.getOutputStream().flush();
					Thread.sleep(200);
					c.getOutputStream().write(head, 4, 6);
					c.getOutputStream().write(body);
				} catch (Exception e) { }
			}
		}.start();
		try {
			assertEquals("header in two segments", demo("", relay.getLocalPort()).echo("header in two segments"));
		} finally {
			relay.close();
		}

		demo.asyn();
		// The proxy returned while the server is still sleeping, so the latch is still at 1. The
		// await then waits up to 5 s for the server to finish.
		assertEquals(1, ASYN.getCount());
		assertTrue(ASYN.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void refusals() throws Exception {
		assertEquals("admin", demo.admin());
		// With loopback passing off, the admin method is refused with an IpAuthError message while
		// echo still works. The finally block restores the shared setting.
		IPAuthenticator.LOCALHOST_PASS = false;
		IPAuthenticator.reload();
		try {
			demo.admin();
			fail();
		} catch (SOAServerRuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("IpAuthError"));
			assertEquals("x", demo.echo("x"));
		} finally {
			IPAuthenticator.LOCALHOST_PASS = true;
			IPAuthenticator.reload();
		}
		try {
			// A proxy signing with another key must be refused by the server.
			demo("other-key", TestServer.SOA).echo("x");
			fail();
		} catch (SOAServerRuntimeException e) {
		}
		// A missing properties file leaves the service port at 0.
		assertEquals(0, new SOAServiceBase("test", "no-such.properties").getServicePort());
		RpcOutput out = new RpcOutput();
		out.setRpcObject(IDemo.class, IDemo.class.getMethod("echo", String.class));
		// An unknown command name must be reported in the error message.
		out.setName("no.such.Iface.cmd");
		out.setMethodObjectArgs(new Object[] { "x" }, "");
		try {
			factory.invokeRpcOutput(out);
			fail();
		} catch (SOAServerRuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no.such.Iface.cmd"));
		}
	}

	@Test
	public void httpMethodWithCookie() {
		assertEquals("a b&c/v1", demo.viaHttp("a b&c", "v1"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void dtoBaseGenerics() throws Exception {
		Map<String, Dto> m = new HashMap<String, Dto>();
		m.put("k", new Dto("v", 7));
		Gson gson = new Gson();
		// After a Gson round trip the map values are Dto again, so back.get("k").n reads 7. This
		// shows DTOBase keeps the element type, and an empty list still comes back as a list.
		Map<String, Dto> back = (Map<String, Dto>) gson.fromJson(gson.toJson(new DTOBase(m)), DTOBase.class).getObject();
		assertEquals(7, back.get("k").n);
		assertTrue(((List<?>) new DTOBase(new ArrayList<Dto>()).getObject()).isEmpty());
	}
}
