/*
 * Tests JRedisProxy and the two Redis lock utilities against a live Redis reached through the
 * shared instance. Every test writes only under a random prefix, and clean deletes whatever
 * matches that prefix after each test, so runs cannot see each other's keys. pttl reads the
 * remaining lifetime of a key straight from the pool, and near compares it with the expected
 * expiry. blankAndDown covers rejected blank input and a proxy against which every command fails,
 * counting the ERROR log events this produces.
 */
package com.cyvolio.netty.cache;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.cyvolio.netty.util.RedisLock2Util;
import com.cyvolio.netty.util.RedisLockUtil;
import java.util.*;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;
import redis.clients.jedis.Jedis;

public class JRedisProxyTest {
	private final JRedisProxy r = JRedisProxy.getInstance();
	/**
	 * A new UUID per test instance keeps keys unique. The trailing colon makes the prefix work
	 * both as a separate prefix argument and as a glob for keys.
	 */
	private final String p = "t:" + UUID.randomUUID() + ":";

	@After
	public void clean() {
		for (String k : r.keys(p + "*")) {
			r.del(k);
		}
	}

	/**
	 * Returns milliseconds left, or -1 for a key with no expiry. try-with-resources hands the
	 * connection back to the pool.
	 */
	private long pttl(String k) {
		try (Jedis j = r.getJedisPool().getResource()) {
			return j.pttl(k);
		}
	}

	/**
	 * Accepts a TTL in (max - 5000, max]. For example, max 60000 accepts 55001 through 60000,
	 * which leaves slack for time spent between set and check.
	 */
	private static void near(long max, long pttl) {
		assertTrue(pttl + " of " + max, pttl > max - 5000 && pttl <= max);
	}

	@Test
	public void keyRules() {
		// Shows how keys are built: a blank prefix is dropped, a blank key leaves the prefix
		// alone, a null prefix returns varargs keys unchanged, and an empty key array gives null.
		assertEquals("u:42", r.getKey("u:", "42"));
		assertEquals("42", r.getKey(" ", "42"));
		assertEquals("u:", r.getKey("u:", " "));
		assertNull(r.getKey(null, (String) null));
		assertArrayEquals(new String[] {"u:1", "2"}, r.getKey(null, "u:1", "2"));
		assertNull(r.getKey("u:", new String[0]));
	}

	@Test
	public void strings() {
		assertTrue(r.set(p, "a", "1"));
		assertTrue(r.exists(p, "a"));
		assertEquals(-1, pttl(p + "a"));
		assertTrue(r.set(p + "b", "2", 60));
		near(60000, pttl(p + "b"));
		assertEquals(asList("1", "2", null), r.mget(p, new String[] {"a", "b", "c"}));
		assertEquals(new HashSet<>(asList(p + "a", p + "b")), r.keys(p + "*"));
		r.expire(p, "a", 30);
		near(30000, pttl(p + "a"));
		r.del(p + "a");
		assertFalse(r.exists(p + "a"));
		assertNull(r.get(p, "a"));
		assertTrue(r.setnx(p, "n", "x"));
		assertFalse(r.setnx(p + "n", "y"));
		assertEquals("x", r.getSet(p + "n", "z"));
		assertEquals("z", r.get(p + "n"));
		// With XX on a missing key nothing is written and null is returned. NX then creates the
		// key, a second NX fails, and XX with PX replaces both the value and the TTL.
		assertNull(r.set(p + "s", "1", "XX", "EX", 20));
		assertEquals("OK", r.set(p + "s", "1", "NX", "EX", 20));
		near(20000, pttl(p + "s"));
		assertNull(r.set(p, "s", "2", "NX", "EX", 20));
		assertEquals("OK", r.set(p + "s", "3", "XX", "PX", 9000));
		near(9000, pttl(p + "s"));
		assertEquals("3", r.get(p + "s"));
	}

	@Test
	public void sortedSets() {
		for (int i = 1; i <= 6; i++) {
			assertTrue(r.zadd(p, "z", i * 10, "m" + i));
		}
		// Scores are 10 to 60. A score range of 20 to 50 counts m2 to m5, which is 4. Offset 1 and
		// count 2 in the range 20 to 60 skip m2 and give m3 and m4. The removals that follow drop
		// m1 and m6, then m2 and m3 by score, then the top rank m5, which leaves only m4.
		assertEquals(4, r.zcount(p, "z", 20, 50));
		assertEquals(asList("m2", "m3"), new ArrayList<>(r.zrange(p, "z", 1, 2)));
		assertEquals(asList("m3", "m4"), new ArrayList<>(r.zrangeByScore(p, "z", 20, 60, 1, 2)));
		assertTrue(r.zrem(p, "z", "m1", "m6"));
		assertTrue(r.zremrangeByScore(p, "z", 20, 30));
		assertTrue(r.zremrangebyrank(p, "z", -1, -1));
		assertEquals(asList("m4"), new ArrayList<>(r.zrange(p, "z", 0, -1)));
	}

	@Test
	public void hashesAndCounters() {
		assertTrue(r.hset(p, "h", "f1", "v1"));
		assertTrue(r.hset(p, "h", "f2", "v2"));
		assertEquals("v1", r.hget(p, "h", "f1"));
		Map<String, String> m = new HashMap<>();
		m.put("f2", "v2");
		assertTrue(r.hdel(p, "h", "f1"));
		assertFalse(r.hdel(p, "h", "f1"));
		assertEquals(m, r.hgetAll(p, "h"));
		// Both overloads hit the same key p + "c" and return the count after the increment. The
		// second call returns 2 and still leaves a TTL of about 30 s.
		assertEquals(1, r.incrAndRtnKeyTimes(p + "c", 30));
		assertEquals(2, r.incrAndRtnKeyTimes(p, "c", 30));
		near(30000, pttl(p + "c"));
	}

	@Test
	public void blankAndDown() {
		String k = p + "e";
		// Every write with a blank key or value is refused without touching Redis, as the empty
		// key listing afterwards shows.
		assertFalse(r.set(k, " ") || r.set(" ", "1") || r.set(k, "", 9) || r.zadd(p, "e", 1, " ") || r.hset(p, "e", "f", ""));
		assertNull(r.setnx(k, ""));
		assertNull(r.getSet(k, " "));
		assertNull(r.set(k, "", "NX", "EX", 9));
		assertEquals(0, r.keys(p + "*").size());

		final List<LoggingEvent> errors = new ArrayList<>();
		AppenderSkeleton a = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				if (e.getLevel() == Level.ERROR) {
					errors.add(e);
				}
			}
			public void close() {}
			public boolean requiresLayout() {
				return false;
			}
		};
		// Collects ERROR events from the proxy's logger. Turning additivity off keeps them out of
		// the parent appenders, and the finally block restores both settings.
		Logger log = Logger.getLogger(JRedisProxy.class);
		log.addAppender(a);
		log.setAdditivity(false);
		try {
			JRedisProxy d = new JRedisProxy("jredis-down.properties");
			assertNotNull(d.getJedisPool());
			// Every result in this chain is false, so || never short-circuits and all nine calls
			// run. Together with the 14 calls below, that is 23 failed commands, each expected to
			// log exactly one error.
			assertFalse(d.set(k, "1") || d.set(k, "1", 9) || d.zadd(p, "e", 1, "m") || d.zrem(p, "e", "m")
					|| d.zremrangeByScore(p, "e", 0, 9) || d.zremrangebyrank(p, "e", 0, 9) || d.hset(p, "e", "f", "1")
					|| d.hdel(p, "e", "f") || d.exists(k));
			assertNull(d.setnx(k, "1"));
			assertNull(d.getSet(k, "1"));
			assertNull(d.set(k, "1", "NX", "EX", 9));
			assertNull(d.get(k));
			assertNull(d.mget(new String[] {k}));
			assertNull(d.keys(k));
			assertNull(d.hget(p, "e", "f"));
			assertNull(d.hgetAll(p, "e"));
			d.del(k);
			d.expire(p, "e", 9);
			assertEquals(0, d.zcount(p, "e", 0, 9) + d.incrAndRtnKeyTimes(k, 9));
			assertTrue(d.zrange(p, "e", 0, 9).isEmpty() && d.zrangeByScore(p, "e", 0, 9, 0, 9).isEmpty());
			assertEquals(23, errors.size());
		} finally {
			log.removeAppender(a);
			log.setAdditivity(true);
		}
	}

	@Test
	public void redisLockUtil() throws Exception {
		String k = p + "l1";
		assertTrue(RedisLockUtil.tryLock(k));
		long t0 = System.currentTimeMillis();
		assertFalse(RedisLockUtil.tryLock(k, 400));
		assertTrue(System.currentTimeMillis() - t0 >= 400);
		RedisLockUtil.unLock(k);
		// Takes the lock with a 100 ms hold. After 150 ms it counts as stale, so a plain tryLock
		// succeeds and stores a number more than 2000 above the earlier one.
		assertTrue(RedisLockUtil.tryLock(k, 0, MILLISECONDS, 100, MILLISECONDS));
		Thread.sleep(150);
		long expiry = Long.parseLong(r.get(k));
		assertTrue(RedisLockUtil.tryLock(k));
		assertTrue(Long.parseLong(r.get(k)) > expiry + 2000);
	}

	@Test
	public void redisLock2Util() throws Exception {
		String k = p + "l2";
		// RedisLock2Util hands back an owner id. unLock with a foreign id leaves the lock in
		// place, while the real id frees it.
		String id = RedisLock2Util.tryLock(k, 1, SECONDS, 1);
		assertNotNull(id);
		long t0 = System.currentTimeMillis();
		assertNull(RedisLock2Util.tryLock(k, 400));
		assertTrue(System.currentTimeMillis() - t0 >= 400);
		RedisLock2Util.unLock(k, "other");
		assertNull(RedisLock2Util.tryLock(k));
		RedisLock2Util.unLock(k, id);
		assertNotNull(id = RedisLock2Util.tryLock(k, 0, MILLISECONDS, 1));
		// The 1 s lock expires during this sleep, so another caller gets id2. Unlocking with the
		// old id afterwards must leave id2 stored under the key.
		Thread.sleep(1100);
		String id2 = RedisLock2Util.tryLock(k);
		assertNotNull(id2);
		RedisLock2Util.unLock(k, id);
		assertEquals(id2, r.get(k));
	}
}
