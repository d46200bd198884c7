/*
 * Tests that start each server on a port the OS picks, drive it with plain HTTP or single bytes
 * over loopback sockets, and then check that stopping it closes the port. Ports move through
 * static fields and files into the server, and await polls until the server is up or down. The
 * later tests call the parsing and response helpers directly.
 */
package com.cyvolio.netty.stat;

import static org.junit.Assert.*;

import com.cyvolio.netty.stat.server.http.util.HttpServerParamsUtil;
import com.cyvolio.netty.stat.server.http.util.HttpUtils;
import com.cyvolio.netty.stat.server.test.Bootstrap;
import com.cyvolio.netty.stat.util.net.*;
import com.cyvolio.netty.stat.util.net.imp.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * The jobs of part 002_stat over loopback on free ports, then the rules they rest on.
 */
public class StatJobsTest {

	/**
	 * Binding port 0 makes the OS choose a port, which is closed again before it is returned, so
	 * the port is only known to be free at the time of the call.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * A connect that succeeds counts as open; any IOException, such as a refused connection,
	 * counts as closed.
	 */
	static boolean open(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Waits up to 20 s for the port to be open (or closed). */
	static void await(int port, boolean open) throws InterruptedException {
		// 200 tries at 100 ms make the 20 s limit; the assert probes once more so that a timeout
		// fails with the port in its message.
		for (int i = 0; i < 200 && open(port) != open; i++) {
			Thread.sleep(100);
		}
		assertEquals("port " + port + " open", open, open(port));
	}

	/**
	 * Connection: close makes the server end the stream after the reply, and the \A delimiter
	 * makes Scanner return everything up to end of stream as one token, headers and body together.
	 */
	static String get(int port, String path, String cookie) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n"
					+ (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "\r\n").getBytes("UTF-8"));
			return new Scanner(s.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		}
	}

	@Test
	public void job1BootstrapServesPageViewPage() throws Throwable {
		int port = freePort();
		// The test relies on Bootstrap reading these static fields, so it must set them before
		// main.
		HttpServerParamsUtil.port = String.valueOf(port);
		HttpServerParamsUtil.shutdownPort = String.valueOf(freePort());
		Bootstrap.main(new String[0]);
		try {
			await(port, true);
			String r = get(port, "/?p=<b>hi</b>", null);
			assertTrue(r, r.startsWith("HTTP/1.1 200 OK"));
			assertTrue(r, r.contains("Content-Type: text/html\r\n"));
			// The body must echo p with HTML escaped: <b> is expected as &lt;b&gt;.
			assertTrue(r, r.contains("Hello world~!&lt;b&gt;hi&lt;/b&gt;"));
			assertTrue(r, r.contains("Set-Cookie: key=01;"));
			// Once the request carries key=01, even among other cookies, no new Set-Cookie is
			// expected.
			r = get(port, "/?p=x", "a=1; key=01");
			assertTrue(r, r.startsWith("HTTP/1.1 200 OK") && !r.contains("Set-Cookie"));
		} finally {
			// Waiting for the shutdown listener first keeps "stop" from being sent before that
			// listener is bound, even when an assert above has failed.
			await(Integer.parseInt(HttpServerParamsUtil.shutdownPort), true);
			Bootstrap.main(new String[] { "stop" });
		}
		await(port, false);
	}

	@Test
	public void job2StopFromSecondProcessEndsServer() throws Throwable {
		int port = freePort(), stopPort = freePort();
		// The copy of serverconfig.properties written here comes first on the child's classpath,
		// so the child finds these two ports before the packaged file.
		File dir = new File("target/stop-test");
		dir.mkdirs();
		Properties p = new Properties();
		p.load(getClass().getResourceAsStream("/serverconfig.properties"));
		p.setProperty("port", String.valueOf(port));
		p.setProperty("shutdownPort", String.valueOf(stopPort));
		try (OutputStream o = new FileOutputStream(new File(dir, "serverconfig.properties"))) {
			p.store(o, null);
		}
		// The child runs the same java binary and classpath as this JVM, with its output going to
		// server.log for debugging.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				dir.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"),
				Bootstrap.class.getName()).redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
		try {
			await(port, true);
			await(stopPort, true);
			// The stop comes from this JVM and reaches the other process only through stopPort.
			HttpServerParamsUtil.shutdownPort = String.valueOf(stopPort);
			Bootstrap.main(new String[] { "stop" });
			assertTrue("server process did not exit", child.waitFor(20, TimeUnit.SECONDS));
			assertFalse(open(port));
		} finally {
			// A forced kill in finally stops a hung child from outliving the test; it does nothing
			// if the child has already exited.
			child.destroyForcibly();
		}
	}

	@Test
	public void job3HttpServiceServesAndStopFreesPort() throws Exception {
		int port = freePort();
		HttpServiceImp s = new HttpServiceImp();
		s.setPort(port);
		s.setAdapter(new HttpAdapter() {
			@Override
			public void service(HttpRequest request, HttpResponse response) throws IOException {
				response.addCookie(new HttpCookie("a", "1"));
				response.addCookie(new HttpCookie("b", "2"));
				response.doWrite(ByteBuffer.wrap(("at " + request.requestURI()).getBytes()));
			}
		});
		s.start();
		String r = get(port, "/x", null);
		// The body must be exactly "at /x" after the blank line, with nothing trailing.
		assertTrue(r, r.startsWith("HTTP/1.1 200 OK") && r.endsWith("\r\n\r\nat /x"));
		// Each cookie must appear as its own Set-Cookie line.
		assertTrue(r, r.contains("\nSet-Cookie: a=1;") && r.contains("\nSet-Cookie: b=2;"));
		s.stop();
		// Binding the port again throws a BindException unless stop released it.
		new ServerSocket(port).close();
	}

	@Test
	public void job3DemoMainServesThenStops() throws Exception {
		// The demo main uses the fixed port 8080, so the test is skipped rather than failed when
		// that port is busy.
		org.junit.Assume.assumeFalse("8080 is taken", open(8080));
		HttpServiceImp.main(new String[0]);
		assertTrue(get(8080, "/", null).contains("Hello world~!"));
		// The demo is expected to stop by itself after serving, so the test waits for 8080 to
		// close.
		await(8080, false);
	}

	@Test
	public void job4SocketServiceHandsConnectionsAndStops() throws Exception {
		final AtomicBoolean closed = new AtomicBoolean();
		final SocketServiceImp s = new SocketServiceImp();
		s.setPort(freePort());
		s.setAdapter(new SocketAdapter() {
			@Override
			public void service(SocketRequest request, SocketResponse response) throws IOException {
				// The buffer wraps {0, n+1} at offset 1 with length 1, so only the second byte may
				// be sent: 41 comes back as 42.
				response.doWrite(ByteBuffer.wrap(new byte[] { 0, (byte) (request.getInputStream().read() + 1) }, 1, 1));
			}

			@Override
			public void close() {
				closed.set(true);
			}
		});
		// start() blocks while serving, so it runs on its own thread, and the join below checks
		// that stop() makes it return.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					s.start();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		});
		t.start();
		await(s.getPort(), true);
		try (Socket c = new Socket("127.0.0.1", s.getPort())) {
			c.getOutputStream().write(41);
			assertEquals(42, c.getInputStream().read());
		}
		s.stop();
		t.join(10000);
		assertFalse("start() still running", t.isAlive());
		assertTrue(closed.get());
	}

	@Test
	public void job5UtilityMainsRun() {
		PrintStream out = System.out;
		// HttpUtils.main prints; its output goes to a sink, and the finally block restores
		// System.out.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
			}
		}));
		try {
			HttpUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		HttpServerParamsUtil.main(new String[0]);
		assertEquals("8091", HttpServerParamsUtil.shutdownPort);
	}

	@Test
	public void urlParameters() {
		// Here the last a wins ("3"), b stays undecoded as %3C, and the bare c with no = is
		// dropped.
		Map<String, String> m = HttpUtils.splitUrlParameters("/pv?a=1&b=%3C&a=3&c");
		assertEquals("3", m.get("a"));
		assertEquals("%3C", m.get("b"));
		assertFalse(m.containsKey("c"));
		assertEquals("2", HttpUtils.splitUrlParameters("x=2").get("x"));
		// A leading bare key and an empty pair between && are skipped without breaking the pairs
		// after them.
		m = HttpUtils.splitUrlParameters("/?c&p=hi&&b=2");
		assertEquals("hi", m.get("p"));
		assertEquals("2", m.get("b"));
	}

	@Test
	public void cookieLookup() {
		HashMap<String, String> h = new HashMap<String, String>();
		assertNull(new HttpRequsetImp(null, "/", h, null).getCookie("key"));
		h.put("Cookie", "a=1; key=01; b=2");
		assertEquals("01", new HttpRequsetImp(null, "/", h, null).getCookie("key").getValue());
		h.put("Cookie", "a=1; key=02");
		assertEquals("02", new HttpRequsetImp(null, "/", h, null).getCookie("key").getValue());
		// "akey" must not match "key": the lookup compares whole names, not suffixes.
		h.put("Cookie", "akey=1; key=03");
		assertEquals("03", new HttpRequsetImp(null, "/", h, null).getCookie("key").getValue());
		assertNull(new HttpRequsetImp(null, "/", h, null).getCookie("c"));
	}

	@Test
	public void bodyIsTheBufferRemainder() throws IOException {
		HttpResponseImp r = new HttpResponseImp();
		// The wrap covers only index 2 to 5 of "xxabc", so the body must be the buffer's
		// position-to-limit range and not its whole backing array.
		r.doWrite(ByteBuffer.wrap("xxabc".getBytes(), 2, 3));
		assertEquals("abc", new String(r.getMessage()));
		ByteBuffer b = ByteBuffer.wrap("xxabc".getBytes());
		b.position(2);
		// A slice has an array offset of 2, which must be honoured just as the position is above.
		r.doWrite(b.slice());
		assertEquals("abc", new String(r.getMessage()));
	}

	@Test
	public void portZeroOrNoAdapterRefused() throws Exception {
		// The private field is read by reflection; a null value shows that start returned without
		// binding a server.
		Field server = HttpServiceImp.class.getDeclaredField("server");
		server.setAccessible(true);
		HttpServiceImp noAdapter = new HttpServiceImp();
		noAdapter.setPort(freePort());
		noAdapter.start();
		HttpServiceImp noPort = new HttpServiceImp();
		noPort.setAdapter(com.cyvolio.netty.stat.server.test.PageViewAdapter.getInstance());
		noPort.start();
		assertNull(server.get(noAdapter));
		assertNull(server.get(noPort));
		try {
			new SocketServiceImp().start();
			fail("port 0 accepted");
		} catch (IOException expected) {
			assertEquals("port is null", expected.getMessage());
		}
	}
}
