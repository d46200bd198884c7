/*
 * Acquires a Redis lock by storing its expiry moment, in epoch milliseconds, as the key's value,
 * and releases it by deleting the key. Each tryLock overload supplies defaults and delegates to
 * the five-argument form, which calls getLock every 300 ms until the wait limit passes. getLock
 * first tries setnx; if the key already exists, it reads the stored expiry and, once that moment
 * has passed, takes the key over with getSet. unLock deletes the key for any caller, since no
 * holder identity is stored.
 */
package com.cyvolio.netty.util;

import com.cyvolio.netty.cache.JRedisProxy;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * 基于Redis的分布式锁实现
 */
public class RedisLockUtil {

    private static Logger logger = Log.getLogger(RedisLockUtil.class.getName());

    /**
     * Default key lifetime in milliseconds, paired with TimeUnit.MILLISECONDS in the
     * three-argument tryLock.
     */
    private static final long DEFAULT_SINGLE_EXPIRE_TIME = 3000;      // 3 s

    private static final int DEFAULT_RETRY_WATING_TIME = 300;         // ms

    /**
     * Bounds only the retries made when setnx answers null; a false answer ends the loop at once.
     */
    private static final int RETRY_COUNT = 5;

    /**
     * 尝试获取锁操作，不阻塞
     *
     * @param key<br>locker在redis中的key值
     * @return 获取锁成功返回true，否则返回false
     */
    public static boolean tryLock(final String key) {
        return tryLock(key, -1L);
    }

    /**
     * 尝试获取锁操作，有阻塞时间限制
     *
     * @param connTimeout<br>阻塞时间限制，单位：毫秒
     */
    public static boolean tryLock(final String key, final long connTimeout) {
        return tryLock(key, connTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * 尝试获取锁操作，有阻塞时间限制
     *
     * @param connTimeout<br>阻塞时间限制
     * @param connTimeoutUnit<br>阻塞时间限制单位
     */
    public static boolean tryLock(final String key, final long connTimeout, final TimeUnit connTimeoutUnit) {
        return tryLock(key, connTimeout, connTimeoutUnit, DEFAULT_SINGLE_EXPIRE_TIME, TimeUnit.MILLISECONDS);
    }

    /**
     * 尝试获取锁操作，有阻塞时间限制
     *
     * @param connTimeout<br>阻塞时间限制
     * @param connTimeoutUnit<br>阻塞时间限制单位
     * @param keyTimeout<br>key过期时间
     * @param keyTimeoutUnit<br>过期时间单位
     */
    public static boolean tryLock(final String key, long connTimeout, final TimeUnit connTimeoutUnit,
                                       long keyTimeout, final TimeUnit keyTimeoutUnit) {
        if (key == null) {
            return false;
        }

        boolean result = false;
        final long originTime = System.currentTimeMillis();
        connTimeout = (connTimeout > 0 ? connTimeoutUnit.toMillis(connTimeout) : connTimeout);
        // The stored value is a millisecond timestamp, so the lifetime must be in milliseconds
        // too.
        keyTimeout = keyTimeoutUnit.toMillis(keyTimeout);


        try {
            do {
                result = getLock(key, keyTimeout);
                if (result) {
                    return result;
                }
                // A zero or negative wait means exactly one call to getLock.
                if (connTimeout <= 0) {
                    return result;
                }

                // 等待后重试
                Thread.sleep(DEFAULT_RETRY_WATING_TIME);
            } while ((System.currentTimeMillis() - originTime) < connTimeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("[RedisLockUtil.tryLock] key={},timeout={},unit={} Exception: ",
                    key, connTimeout, connTimeoutUnit, e);
        }

        return result;
    }


    private static boolean getLock(String key, long keyTimeout) {
        Boolean result = null;
        JRedisProxy proxy = JRedisProxy.getInstance();
        // setnx 返回 null 时最多重试 RETRY_COUNT 次
        for (int i = 0; i < RETRY_COUNT; i++) {
            // 尝试获取锁
            result = proxy.setnx(key, String.valueOf(System.currentTimeMillis() + keyTimeout));
            if (result == null) { // return null 重试获取
                continue;
            }

            if (result) { // 拿到锁
                return true;
            }
            break;
        }
        // Every attempt answered null, so the key is never inspected.
        if (result == null) {
            return false;
        }

        // 获取当前锁的到期时刻
        String oldExpiredTimeStr = proxy.get(key);
        // Null here means the key vanished after setnx failed; this call reports false, and the
        // caller's next round may win.
        if (oldExpiredTimeStr != null) {
            // 锁已经存在

            long oldExpiredTime = Long.parseLong(oldExpiredTimeStr);
            long now = System.currentTimeMillis();
            // Equality counts as expired: a stored 1003000 with now at 1003000 lets this caller
            // try the takeover.
            if (now >= oldExpiredTime) {
                // 如果现在的时间已经超过了锁到期的时间（即已经过期）

                String currentExpiredTime = proxy.getSet(key, String.valueOf(now + keyTimeout));
                // getSet returns the value it replaced. An equal value means no other caller
                // renewed the key between get and getSet; null (the key was gone, or a failure)
                // does not count.
                if (currentExpiredTime != null && Long.parseLong(currentExpiredTime) == oldExpiredTime) {
                    // 判断当前锁的时间（原锁已过期，没有被其他客户端抢占）

                    return true;
                }
            }
        }
        return false;
    }


    public static void unLock(String key) {
        if (key == null) {
            return;
        }
        JRedisProxy.getInstance().del(key);
    }
}
