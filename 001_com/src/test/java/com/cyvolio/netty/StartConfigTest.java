/*
 * Checks the bootstrap from end to end. Bean covers config filling for each supported type and the
 * order of the @AfterConfig and @AfterBootstrap callbacks. Child, started in a separate JVM by
 * child(), runs Bootstrap.main and prints its socket count, which shows which ports start binds
 * and how start and stop end. Further tests cover the IP whitelist, environment lookup and CAT
 * transactions; TestServer supplies the in-process server and its ports.
 */
package com.cyvolio.netty;

import static org.junit.Assert.*;

import com.cyvolio.netty.httpserver.Bootstrap;
import com.cyvolio.netty.httpserver.exception.IpAuthError;
import com.cyvolio.netty.util.IPAuthenticator;
import com.cyvolio.netty.util.MetricsUtil;
import com.cyvolio.netty.util.spring.AfterBootstrap;
import com.cyvolio.netty.util.spring.AfterConfig;
import com.cyvolio.netty.util.spring.Config;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.teldelio.ApplicationHelper;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.stereotype.Component;

public class StartConfigTest {

	/**
	 * Spring bean whose fields are filled from config. Static counters record how often, and in
	 * what state, each callback ran, and it keeps the configured instance for later asserts.
	 */
	@Component
	public static class Bean {
		static int afterConfigRuns, afterBootstrapRuns, intAtConfig;
		static boolean httpOpenAtBootstrap;
		static Bean it;
		@Config
		int t3Int;
		@Config
		long t3Long;
		@Config
		boolean t3Bool;
		@Config
		String t3Str;
		@Config
		List<String> t3List;
		@Config(value = "t3Pairs", split = ";", splitKeyValue = "=")
		Map<String, String> pairs;
		/**
		 * Set in no source, so it keeps its initializer value of 5.
		 */
		@Config
		int t3Absent = 5;

		@AfterConfig
		private void configured() {
			afterConfigRuns++;
			// Captured inside the callback to prove fields are filled before @AfterConfig runs;
			// the test expects 42.
			intAtConfig = t3Int;
			it = this;
		}

		@AfterBootstrap
		public void bootstrapped() {
			afterBootstrapRuns++;
			// True only if HTTP is already listening when @AfterBootstrap runs.
			httpOpenAtBootstrap = open(TestServer.HTTP);
		}
	}

	/** Run in a child JVM: starts the test server, prints how many sockets it bound after the initial runnable, exits. */
	public static class Child {
		static int atInit = -1;

		public static void main(String[] args) throws Exception {
			// The first runnable samples listening sockets before any server binds, so the later
			// difference counts only sockets bound by start. The second prints SHUTDOWN, which the
			// start test expects in the output.
			Bootstrap.main(args, () -> atInit = listening(), () -> System.out.println("SHUTDOWN"), "classpath:test-spring.xml");
			System.out.println("BOUND " + (listening() - atInit));
			System.exit(0);
		}

		/** Listening TCP sockets of this process (Linux /proc). */
		static int listening() {
			Set<String> inodes = new HashSet<String>();
			// tcp6 may be missing on hosts without IPv6; the empty catch skips it.
			for (String f : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
				try {
					for (String line : Files.readAllLines(Paths.get(f))) {
						String[] c = line.trim().split("\\s+");
						// Column 3 is the socket state, where 0A marks LISTEN in the kernel's TCP
						// table, and column 9 is the socket inode.
						if ("0A".equals(c[3])) {
							inodes.add("socket:[" + c[9] + "]");
						}
					}
				} catch (Exception noIpv6) {
				}
			}
			int n = 0;
			// Counts this process's descriptors that link to one of those listening inodes; a
			// descriptor closed during the scan is skipped.
			for (File fd : new File("/proc/self/fd").listFiles()) {
				try {
					n += inodes.contains(Files.readSymbolicLink(fd.toPath()).toString()) ? 1 : 0;
				} catch (Exception closed) {
				}
			}
			return n;
		}
	}

	static boolean open(int port) {
		// A completed connect means the port is listening; any failure counts as closed.
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** {exit status, stdout and stderr} of Child run with the argument and environment variables "key=value". */
	static String[] child(String arg, String... env) throws Exception {
		File out = File.createTempFile("child", ".log");
		out.deleteOnExit();
		// Opens java.nio and jdk.internal.ref to unnamed modules, sets host.ip for the CAT client,
		// and reuses this JVM's classpath. stderr is merged into the same log file.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.nio=ALL-UNNAMED",
				"--add-opens", "java.base/jdk.internal.ref=ALL-UNNAMED", "-Dhost.ip=127.0.0.1", "-cp", System.getProperty("java.class.path"),
				Child.class.getName(), arg).redirectErrorStream(true).redirectOutput(out);
		for (String e : env) {
			// Splits at "="; a value containing another "=" keeps only the part before it.
			pb.environment().put(e.split("=")[0], e.split("=")[1]);
		}
		Process p = pb.start();
		// After 90 seconds the child is killed so a hung start cannot block the suite.
		if (!p.waitFor(90, TimeUnit.SECONDS)) {
			p.destroyForcibly().waitFor();
		}
		// r[0] is the exit status as text and r[1] the combined output.
		return new String[] { String.valueOf(p.exitValue()), new String(Files.readAllBytes(out.toPath()), "UTF-8") };
	}

	@Test
	public void startBindsSetPortsRunsCallbacksAndFillsConfig() throws Exception {
		TestServer.start();
		// The initial runnable ran exactly once.
		assertEquals(1, TestServer.INITIAL_RUNS.get());
		assertTrue(open(TestServer.HTTP) && open(TestServer.SOA) && open(TestServer.GRPC));
		assertEquals(1, Bean.afterConfigRuns);
		assertEquals(42, Bean.intAtConfig);
		assertEquals(1, Bean.afterBootstrapRuns);
		assertTrue(Bean.httpOpenAtBootstrap);
		Bean b = Bean.it;
		// 5000000000 is beyond int range, so this checks the long conversion path.
		assertEquals(5000000000L, b.t3Long);
		assertTrue(b.t3Bool);
		assertEquals("hi there", b.t3Str);
		assertEquals(Arrays.asList("a", "b", "c"), b.t3List);
		// "z" without "=" maps to an empty string.
		assertEquals("{x=1, y=2, z=}", b.pairs.toString());
		assertEquals(5, b.t3Absent);

		// Environment variables take precedence over the file. Only HTTP gets a free port; SOA and
		// gRPC get 0, which leaves them off, so exactly one socket should be bound.
		String[] r = child("start", "listen_port=" + TestServer.freePort(), "listen_soa_port=0", "listen_grpc_port=0");
		// The child's output is the assertion message, so a failing child shows its log.
		assertEquals(r[1], "0", r[0]);
		assertTrue(r[1], r[1].contains("BOUND 1\n") && r[1].contains("SHUTDOWN"));
	}

	@Test
	public void stopLoadsContextAndExitsWithoutBinding() throws Exception {
		// With stop the child loads the context and must exit before main prints BOUND.
		String[] r = child("stop", "listen_port=" + TestServer.freePort());
		assertEquals(r[1], "0", r[0]);
		assertFalse(r[1], r[1].contains("BOUND"));
	}

	@Test
	public void settingThatDoesNotConvertEndsStart() throws Exception {
		// "abc" cannot become the int listen_port. load throws ServerConfigError naming the key,
		// and the child must exit with status 1 before binding.
		String[] r = child("start", "listen_port=abc");
		assertEquals(r[1], "1", r[0]);
		assertTrue(r[1], r[1].contains("ServerConfigError") && r[1].contains("[listen_port]"));
		assertFalse(r[1], r[1].contains("BOUND"));
	}

	@Test
	public void ipWhiteListFromConfigAndLocalhostPass() throws Exception {
		TestServer.start();
		// These must pass using the whitelist loaded at start plus localhost; auth throws
		// IpAuthError on refusal.
		for (String ip : new String[] { "10.1.2.3", "172.16.5.9", "192.168.0.1", "127.0.0.1" }) {
			IPAuthenticator.auth(ip);
		}
		// Neighbours of allowed addresses, a public address and a malformed one must all be
		// refused.
		for (String ip : new String[] { "10.1.2.4", "172.17.5.9", "172x16.5.9", "8.8.8.8" }) {
			assertRefused(ip);
		}
		// LOCALHOST_PASS takes effect only after reload. The finally block restores it and
		// reloads, so later tests see the default.
		IPAuthenticator.LOCALHOST_PASS = false;
		try {
			IPAuthenticator.reload();
			assertRefused("127.0.0.1");
			IPAuthenticator.auth("10.1.2.3");
		} finally {
			IPAuthenticator.LOCALHOST_PASS = true;
			IPAuthenticator.reload();
		}
		IPAuthenticator.auth("127.0.0.1");
	}

	private static void assertRefused(String ip) {
		try {
			IPAuthenticator.auth(ip);
			fail(ip);
		} catch (IpAuthError expected) {
		}
	}

	@Test
	public void environmentReadsSystemPropertiesThenEnvironment() {
		// The value holds $ and \ to check that resolvePlaceholders inserts them literally.
		System.setProperty("t3.key", "$1\\v");
		// A system property named PATH must win over the environment variable.
		System.setProperty("PATH", "sys");
		try {
			assertEquals("sys", ApplicationHelper.environment.getProperty("PATH"));
			System.clearProperty("PATH");
			assertEquals(System.getenv("PATH"), ApplicationHelper.environment.getProperty("PATH"));
			assertTrue(ApplicationHelper.environment.containsProperty("t3.key") && ApplicationHelper.environment.containsProperty("PATH"));
			assertFalse(ApplicationHelper.environment.containsProperty("t3.none"));
			// The known placeholder is replaced, and the unknown one stays as written.
			assertEquals("a$1\\v-${t3.none}", ApplicationHelper.environment.resolvePlaceholders("a${t3.key}-${t3.none}"));
		} finally {
			System.clearProperty("t3.key");
			System.clearProperty("PATH");
		}
	}

	@Test
	public void metricsTransactionsCompleteThroughCat() {
		// The new transaction becomes CAT's current one until it is completed.
		Transaction t = MetricsUtil.newTransactionSql("select 1");
		assertSame(t, Cat.getManager().getPeekTransaction());
		MetricsUtil.newTransactionSuccess(t);
		assertTrue(t.isCompleted() && t.isSuccess());
		assertEquals("SQL", t.getType());
		t = MetricsUtil.newTransactionOther("x");
		MetricsUtil.newTransactionError(t, new IllegalStateException());
		assertTrue(t.isCompleted() && !t.isSuccess());
		assertEquals(IllegalStateException.class.getName(), t.getStatus());
		// A blank name gives no transaction, and both the success and error calls accept null
		// without throwing.
		assertNull(MetricsUtil.newTransactionCache(" "));
		MetricsUtil.newTransactionSuccess(null);
		MetricsUtil.newTransactionError(null, new Exception());
	}
}
