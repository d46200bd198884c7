/*
 * Acquires and releases a Redis-backed lock whose holder is identified by a random UUID token.
 * Each tryLock overload fills in defaults and delegates to the four-argument form. That form
 * issues SET with NX and EX, so the key is written only when absent and expires after a number of
 * seconds, and it retries every 300 ms until the wait limit passes. The token returned on success
 * must be passed to unLock, which deletes the key only while it still holds that token.
 */
package com.cyvolio.netty.util;

import com.cyvolio.netty.cache.JRedisProxy;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * 基于Redis的分布式锁实现
 */
public class RedisLock2Util {

    private static Logger logger = Log.getLogger(RedisLock2Util.class.getName());

    /**
     * Key lifetime in seconds, passed straight to the EX option; a holder that never unlocks loses
     * the lock after this long.
     */
    private static final int DEFAULT_SINGLE_EXPIRE_TIME = 3;      // 3 s

    private static final int DEFAULT_RETRY_WATING_TIME = 300;     // ms

    private static final String STATUS_OK = "OK";

    /**
     * 尝试获取锁操作，不阻塞
     *
     * @param key<br>locker在redis中的key值
     * @return 获取锁成功返回locker，否则返回null
     */
    public static String tryLock(final String key) {
        return tryLock(key, -1L);
    }

    /**
     * 尝试获取锁操作，有阻塞时间限制
     *
     * @param connTimeout<br>阻塞时间限制，单位：毫秒
     */
    public static String tryLock(final String key, final long connTimeout) {
        return tryLock(key, connTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * 尝试获取锁操作，有阻塞时间限制
     *
     * @param connTimeout<br>阻塞时间限制
     * @param connTimeoutUnit<br>阻塞时间限制单位
     */
    public static String tryLock(final String key, final long connTimeout, final TimeUnit connTimeoutUnit) {
        return tryLock(key, connTimeout, connTimeoutUnit, DEFAULT_SINGLE_EXPIRE_TIME);
    }

    /**
     * 尝试获取锁操作，有阻塞时间限制
     *
     * @param connTimeout<br>阻塞时间限制
     * @param connTimeoutUnit<br>阻塞时间限制单位
     * @param keyTimeoutInSeconds<br>key过期时间，单位：秒
     */
    public static String tryLock(final String key, long connTimeout, final TimeUnit connTimeoutUnit,
                                       final int keyTimeoutInSeconds) {
        if (key == null) {
            return null;
        }

        final long originTime = System.currentTimeMillis();
        // A positive wait is converted to milliseconds; zero or negative stays as is and means a
        // single attempt. For example, (1, SECONDS) gives 1000 ms: attempts run near 0, 300, 600
        // and 900 ms, then the check at about 1200 ms ends the loop and null is returned.
        connTimeout = (connTimeout > 0 ? connTimeoutUnit.toMillis(connTimeout) : connTimeout);

        try {
            do {
                // A fresh token is made for each attempt, and only the one whose SET succeeded is
                // returned.
                String lockId = getNextLockId();

                String code = set(key, lockId, keyTimeoutInSeconds);
                if (isSucc(code)) {
                    return lockId;
                }
                if (connTimeout <= 0) {
                    return null;
                }

                // 等待后重试
                Thread.sleep(DEFAULT_RETRY_WATING_TIME);
            } while ((System.currentTimeMillis() - originTime) < connTimeout);
        } catch (InterruptedException e) {
            // An interrupted wait ends the loop with the interrupt flag restored, and null is returned.
            Thread.currentThread().interrupt();
            logger.error("[RedisLockUtil.tryLock] key={},timeout={},unit={} Exception: ",
                    key, connTimeout, connTimeoutUnit, e);
        }

        return null;
    }

    /**
     * 释放锁，仅当锁仍由lockId持有时删除
     *
     * @param key
     * @param lockId
     */
    public static void unLock(String key, String lockId) {
        if (key == null || lockId == null) {
            return;
        }

        String currentLockId = JRedisProxy.getInstance().get(key);
        // A missing key gives null here, so nothing is deleted.
        if (lockId.equals(currentLockId)) {
            JRedisProxy.getInstance().del(key);
        }
    }

    private static String getNextLockId() {
        return UUID.randomUUID().toString();
    }

    private static String set(final String key, final String lockId, final int keyTimeoutInSeconds) {
        return JRedisProxy.getInstance().set(key, lockId, "NX", "EX", keyTimeoutInSeconds);
    }

    private static boolean isSucc(String code) {
        // The reply is matched without regard to case, and a null reply counts as failure.
        return STATUS_OK.equalsIgnoreCase(code);
    }

}
