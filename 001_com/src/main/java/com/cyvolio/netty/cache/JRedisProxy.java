/*
 * Wraps a Redis connection pool for string, counter, sorted-set and hash commands, reading host,
 * port, timeout, password and pool limits from a classpath properties file. Each data method
 * builds its key with getKey, usually skips blank input, and opens a CAT transaction through
 * newTransaction. It then borrows a Jedis connection, runs one command (two for the counter), and
 * in a finally block returns the connection and completes the transaction. Failures are logged and
 * turned into false, null, 0 or empty results rather than thrown. The shared instance is built
 * lazily by getInstance from the static resource name, which the Spring startup hook may first
 * replace from NettyServerConfig.
 */
package com.cyvolio.netty.cache;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.cyvolio.netty.util.NettyServerConfig;
import com.cyvolio.netty.util.spring.AfterConfig;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

@Component
public class JRedisProxy {



    /**
     * Resource name read by getInstance when it builds the shared instance. initJRedisProxy may
     * overwrite it, but a change made after the first build no longer reaches any pool.
     */
    private static String jredisPropertiesUrl = "jredis.properties";
    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object, as double-checked locking requires.
     */
    private static volatile JRedisProxy jRedisProxy=null;
    /**
     * Monitor that serialises creation of the shared instance.
     */
    private static Object lock = new Object();
    private static Logger logger = LoggerFactory.getLogger(JRedisProxy.class.getName());

    @Autowired
    private NettyServerConfig nettyServerConfig;

    /**
     * The first check avoids locking once the instance exists; the second check, under the lock,
     * stops two racing threads from both constructing. Every later call returns the same object,
     * whatever the resource name is by then.
     */
    public static JRedisProxy getInstance() {
        if (jRedisProxy == null) {
            synchronized (lock) {
                if (jRedisProxy == null) {
                    // The constructor catches its own errors, so an instance is stored even when
                    // loading fails, and it is never rebuilt afterwards.
                    jRedisProxy = new JRedisProxy(jredisPropertiesUrl);
                }
            }
        }

        return jRedisProxy;
    }

    /**
     * Raw properties loaded from the resource; only initJedisPool reads them.
     */
    private Properties config = new Properties();

    /**
     * Stays null until initJedisPool completes; every data method borrows its connection from
     * here.
     */
    private JedisPool pool;

    /**
     * Parsed settings kept for the getters and for the events newTransaction logs; they stay at
     * their defaults (null or 0) when nothing was loaded.
     */
    private String serverHost;
    private int serverPort;
    private int serverTimeout;
    private int maxTotal;
    private int maxIdle;
    private int maxWaitMillis;

    /**
     * Used both as the CAT transaction type and as the prefix of the event names logged with each
     * transaction.
     */
    private final static String catMetricsType = "Cache.jredis";

    /**
     * Loads nothing: the pool and all settings keep their default values. Only the one-argument
     * constructor creates a pool.
     */
    public JRedisProxy() {

    }

    /**
     * A blank name skips loading entirely. A name that resolves to no classpath resource also
     * leaves the pool null, with no log entry.
     */
    public JRedisProxy(String jredisPropertiesUrl) {
        if (StringUtils.isNotBlank(jredisPropertiesUrl)) {
            System.out.println("jredis system连接 初始化");
            // try-with-resources closes the stream whether or not pool creation succeeds.
            try (InputStream jredisProperties = JRedisProxy.class.getClassLoader().getResourceAsStream(jredisPropertiesUrl)) {
                if (jredisProperties != null) {
                    initJedisPool(jredisProperties);
                }
            } catch (Exception e) {
                // Parse and connection-setup errors end up here and are only printed and logged,
                // so the caller gets an object whose pool may be null.
                System.out.println("jredis system连接初始化失败");
                e.printStackTrace();

                logger.error("JRedisProxy初始化[JRedisProxy(jredisPropertiesUrl)].异常", e);
            }
        }
    }

    /**
     * A null or empty value means the pool is created without a password.
     */
    private String serverPassword;

    /**
     * Must run before any data method, since it is what assigns pool. A non-numeric value in any
     * numeric property throws NumberFormatException, which the constructor catches.
     */
    private void initJedisPool(InputStream jredisProperties) throws Exception {
        config.load(jredisProperties);

        JedisPoolConfig poolConfig = new JedisPoolConfig();

        // Property names differ from the fields: maxActive feeds maxTotal and maxWait feeds
        // maxWaitMillis. Missing entries default to 1000 connections, 30 idle and a 1000 ms wait.
        maxTotal = Integer.parseInt(config.getProperty("maxActive", "1000"));
        maxIdle = Integer.parseInt(config.getProperty("maxIdle", "30"));
        maxWaitMillis = Integer.parseInt(config.getProperty("maxWait", "1000"));

        poolConfig.setMaxTotal(maxTotal);
        poolConfig.setMaxIdle(maxIdle);
        poolConfig.setMaxWaitMillis(maxWaitMillis);
        // Connections are not validated when borrowed or returned, so a dropped connection
        // surfaces as an exception inside the command that uses it.
        poolConfig.setTestOnBorrow(false);
        poolConfig.setTestOnReturn(false);

        // No default for host, so a file without it passes a null host to the pool.
        serverHost = config.getProperty("host");
        serverPassword = config.getProperty("password");
        // Port defaults to 6379 and the socket timeout to 2000 ms.
        serverPort = Integer.parseInt(config.getProperty("port", "6379"));
        serverTimeout = Integer.parseInt(config.getProperty("timeout", "2000"));

        // isEmpty, not isBlank: a password made only of spaces still selects the constructor that
        // authenticates.
        if (!StringUtils.isEmpty(serverPassword)) {
            pool = new JedisPool(poolConfig, serverHost, serverPort, serverTimeout, serverPassword);
        } else {
            pool = new JedisPool(poolConfig, serverHost, serverPort, serverTimeout);
        }

        logger.debug(String.format("JRedisProxy.初始化线程池[initJedisPool].正常：Host:%s,Port:%s,TimeOut:%s", serverHost, serverPort, serverTimeout));
    }

    /**
     * Null when loading did not succeed. Connections taken directly from this pool must be closed
     * by the caller to go back to it.
     */
    public JedisPool getJedisPool() {
        return this.pool;
    }

    public String getServerHost() {
        return serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getServerTimeout() {
        return serverTimeout;
    }

    public int getMaxTotal() {
        return maxTotal;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public int getMaxWaitMillis() {
        return maxWaitMillis;
    }

    /**
     * Returns the static name, so it reflects the latest override even when the pool was built
     * from an earlier one.
     */
    public String getJredisPropertiesUrl() {
        return jredisPropertiesUrl;
    }

    /**
     * Dereferences nettyServerConfig, so it needs injection to have happened before it runs. It
     * copies a non-blank configured name into the static field and then builds or fetches the
     * shared instance.
     */
    @AfterConfig
    private void initJRedisProxy() {

        if (StringUtils.isNotBlank(nettyServerConfig.getJredisPropertiesUrl())) {
            jredisPropertiesUrl = nettyServerConfig.getJredisPropertiesUrl();
        }

        logger.info("JRedisProxy服务启动时初始化，配置文件地址：" + jredisPropertiesUrl);
        // If getInstance had already run, this just reassigns the existing object and the new
        // resource name is ignored.
        jRedisProxy = getInstance();
    }

    /**
     * Starts a CAT transaction named after the operation and logs the server host, port and
     * timeout beside it. The caller must set a status and complete it, which every data method
     * does in its finally block.
     */
    private Transaction newTransaction(String metricsName) {
        Transaction t = Cat.newTransaction(catMetricsType, metricsName);
        Cat.logEvent(catMetricsType + ".server", serverHost);
        Cat.logEvent(catMetricsType + ".serverPort", serverPort + "");
        Cat.logEvent(catMetricsType + ".serverTimeout", serverTimeout + "");
        return t;
    }

    /**
     * Concatenates without a separator. ("user:", "42") gives "user:42"; (null, "42") gives "42";
     * ("user:", "") gives "user:"; (null, null) gives null. A blank id means the prefix alone is
     * the key.
     */
    public String getKey(String prefixKey, String keyId) {
        String key = prefixKey;
        if (StringUtils.isNotBlank(keyId)) {
            if (StringUtils.isNotBlank(prefixKey)) {
                key = prefixKey + keyId;
            } else {
                key = keyId;
            }
        }
        return key;
    }

    /**
     * Applies the single-key rule to each id in order, so index i of the result matches keyIds[i].
     * A null or empty keyIds gives null, not an empty array.
     */
    public String[] getKey(String prefixKey, String... keyIds) {
        String[] array = null;

        if (keyIds != null && keyIds.length > 0) {
            array = new String[keyIds.length];

            for (int i = 0; i < keyIds.length; i++) {
                String keyId = keyIds[i];
                array[i] = getKey(prefixKey, keyId);
            }
        }

        return array;
    }

    /**
     * Passes a null id, so the argument is used as the whole key and also appears in the metric
     * name.
     */
    public boolean set(String key, String value, int seconds) {
        return set(key, null, value, seconds);
    }

    /**
     * Writes with SETEX, so the key expires after seconds. It returns true only when the command
     * ran without exception; blank input returns false without touching Redis.
     */
    public boolean set(String prefixKey, String keyId, String value, int seconds) {
        Jedis jedis = null;

        String key = getKey(prefixKey, keyId);

        if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
            // The metric name holds only the prefix, so writes to different ids under one prefix
            // are grouped in one CAT name.
            String metricsName = "[Method-setex] " + prefixKey;

            Transaction t = newTransaction(metricsName);
            t.addData(key, value);

            try {
                // Borrowing may block up to maxWaitMillis and throws if the pool is exhausted;
                // that lands in the catch and yields false.
                jedis=pool.getResource();
                jedis.setex(key, seconds, value);

                t.setStatus(Transaction.SUCCESS);
                logger.debug("设置缓存[JRedisProxy.setex].正常：key=" + key + ",value=" + value + ",seconds=" + seconds);

                return true;
            } catch (Exception e) {
                t.setStatus(e);

                logger.error("设置缓存[JRedisProxy.setex].异常：key=" + key + ",value=" + value + ",seconds=" + seconds, e);
            } finally {

                // close hands the connection back to the pool. The transaction is completed on
                // every path, including the early return inside try.
                if (jedis != null) {
                    jedis.close();
                }
                t.complete();
            }
        }

        return false;
    }

    /**
     * Single-key form; the argument is the full key.
     */
    public Boolean setnx(String key, String value) {
        return setnx(key, null, value);
    }

    public Boolean setnx(String prefixKey, String keyId, String value) {
        Jedis jedis = null;

        String key = getKey(prefixKey, keyId);

        if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
            String metricsName = "[Method-setnx] " + prefixKey;

            Transaction t = newTransaction(metricsName);
            t.addData(key, value);

            try {
                jedis=pool.getResource();
                Long result = jedis.setnx(key, value);

                t.setStatus(Transaction.SUCCESS);
                logger.debug("设置缓存[JRedisProxy.setnx].正常：key=" + key + ",value=" + value);

                // Redis replies 1 when the key was created and 0 when it already existed. Together
                // with the null returned for blank input or failure, callers see three outcomes:
                // true, false and null.
                return result == 1;
            } catch (Exception e) {
                t.setStatus(e);

                logger.error("设置缓存[JRedisProxy.setnx].异常：key=" + key + ",value=" + value, e);
            } finally {

                if (jedis != null) {
                    jedis.close();
                }
                t.complete();
            }
        }

        return null;
    }

    public String getSet(String key, String value) {
        return getSet(key, null, value);
    }

    /**
     * Returns the previous value. null covers a key that did not exist, blank input and failure
     * alike, so these cases can't be told apart from the result.
     */
    public String getSet(String prefixKey, String keyId, String value) {
        String result = null;
        Jedis jedis = null;

        String key = getKey(prefixKey, keyId);

        if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
            String metricsName = "[Method-getset] " + prefixKey;

            Transaction t = newTransaction(metricsName);
            t.addData(key, value);

            try {
                jedis=pool.getResource();
                result = jedis.getSet(key, value);

                t.setStatus(Transaction.SUCCESS);
                logger.debug("设置缓存[JRedisProxy.getset].正常：key=" + key + ",newValue=" + value + ",oldValue=" + result);
            } catch (Exception e) {
                t.setStatus(e);

                logger.error("设置缓存[JRedisProxy.getset].异常：key=" + key + ",newValue=" + value + ",oldValue=" + result, e);
            } finally {

                if (jedis != null) {
                    jedis.close();
                }
                t.complete();
            }
        }

        return result;
    }

    /**
     * Single-key form of the conditional write; nxxx and expx pass straight through to SET.
     */
    public String set(String key, String value, String nxxx, String expx, int time) {
        return set(key, null, value, nxxx, expx, time);
    }


    //set(field,md5,region+"@110,360@time=240000",'NX','PX',240000)=OK，说明此次锁获取成功
    public String set(String prefixKey, String keyId, String value, String nxxx, String expx, int time) {
        String result = null;
        Jedis jedis = null;

        String key = getKey(prefixKey, keyId);

        if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
            String metricsName = "[Method-set] " + prefixKey;

            Transaction t = newTransaction(metricsName);
            t.addData(key, value);

            try {
                jedis=pool.getResource();
                // Redis replies OK when the write happened; any other result, including the null
                // left for blank input or failure, means this call did not write. For example, NX
                // with PX 240000 acquires a 240-second lock only on OK.
                result = jedis.set(key, value, nxxx, expx, time);

                t.setStatus(Transaction.SUCCESS);
                logger.debug("设置缓存[JRedisProxy.set].正常：key=" + key + ",value=" + value + ",nxxx=" + nxxx + ",expx=" + expx + ",time=" + time + ",result=" + result);

                return result;
            } catch (Exception e) {
                t.setStatus(e);

                logger.error("设置缓存[JRedisProxy.set].异常：key=" + key + ",value=" + value + ",nxxx=" + nxxx + ",expx=" + expx + ",time=" + time + ",result=" + result, e);
            } finally {

                if (jedis != null) {
                    jedis.close();
                }
                t.complete();
            }
        }

        return result;
    }

    /**
     * Single-key form of the write without expiry.
     */
    public boolean set(String key, String value) {
        return set(key, null, value);
    }

    public boolean set(String prefixKey, String keyId, String value) {
        Jedis jedis = null;

        String key = getKey(prefixKey, keyId);

        if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
            String metricsName = "[Method-set] " + prefixKey;

            Transaction t = newTransaction(metricsName);
            t.addData(key, value);

            try {
                jedis=pool.getResource();
                // A plain SET drops any TTL the key already had, so a key written here stays until
                // it is deleted.
                jedis.set(key, value);

                t.setStatus(Transaction.SUCCESS);
                logger.debug("设置缓存（永不过期）[JRedisProxy.set].正常：key=" + key + ",value=" + value);

                return true;
            } catch (Exception e) {
                t.setStatus(e);

                logger.error("设置缓存（永不过期）[JRedisProxy.set].异常：key=" + key + ",value=" + value, e);
            } finally {

                if (jedis != null) {
                    jedis.close();
                }
                t.complete();
            }
        }

        return false;
    }

    public String get(String key) {
        return get(key, null);
    }

    /**
     * Unlike the writers, this does not check for a blank key, so the call always goes to the
     * pool. A null result means either a missing key or a failure.
     */
    public String get(String prefixKey, String keyId) {
        String value = null;
        Jedis jedis = null;
        String key = getKey(prefixKey, keyId);
        String metricsName = "[Method-get] " + prefixKey;

        Transaction t = newTransaction(metricsName);
        try {
            jedis=pool.getResource();
            value = jedis.get(key);
            t.addData(key, value);

            // Misses are counted as a separate CAT event named after the operation, so hit rate
            // can be read from CAT.
            if (value == null) {
                Cat.logEvent(catMetricsType, metricsName + ":missed");
            }

            t.setStatus(Transaction.SUCCESS);
            logger.debug("获取缓存[JRedisProxy.get].正常：key=" + key + ",value=" + value);
        } catch (Exception e) {
            t.setStatus(e);

            logger.error("获取缓存[JRedisProxy.get].异常：key=" + key + ",value=" + value, e);
        } finally {
            if (jedis != null) {
                jedis.close();
            }
            t.complete();
        }

        return value;
    }

    public List<String> mget(String... keys) {
        return mget(null, keys);
    }

    /**
     * The returned list follows the order of keyIds, with null entries for keys that are missing.
     * The whole result is null on failure.
     */
    public List<String> mget(String prefixKey, String... keyIds) {
        List<String> value = null;
        Jedis jedis = null;
        // When keyIds is null or empty this array is null, and that null is what reaches
        // jedis.mget.
        String[] keys = getKey(prefixKey, keyIds);
        String metricsName = "[Method-mget] " + prefixKey;

        Transaction t = newTransaction(metricsName);
        try {
            jedis=pool.getResource();
            value = jedis.mget(keys);

            t.addData(keys + "", value);
            t.setStatus(Transaction.SUCCESS);

            logger.debug("批量获取缓存[JRedisProxy.mget].正常：key=" + keys + ",value=" + value);
        } catch (Exception e) {
            t.setStatus(e);

            logger.error("批量获取缓存[JRedisProxy.mget].异常：key=" + keys + ",value=" + value, e);
        } finally {
            if (jedis != null) {
                jedis.close();
            }
            t.complete();
        }

        return value;
    }

    /**
     * Single-key form; nothing is reported back, so a delete of a missing key looks the same as a
     * successful one.
     */
    public void del(String key) {
        del(key, null);
    }

    public void del(String prefixKey, String keyId) {
        Jedis jedis = null;
        String key = getKey(prefixKey, keyId);
        String metricsName = "[Method-del] " + prefixKey;

        Transaction t = newTransaction(metricsName);
        try {
            jedis=pool.getResource();
            jedis.del(key);
            t.addData("DelKey", key);

            t.setStatus(Transaction.SUCCESS);
            logger.debug("删除缓存[JRedisProxy.del].正常：key=" + key);
        } catch (Exception e) {
            t.setStatus(e);

            logger.error("删除缓存[JRedisProxy.del].异常：key=" + key, e);
        } finally {
            if (jedis != null) {
                jedis.close();
            }
            t.complete();
        }
    }

    /**
     * Has no single-key overload; pass a null id to use the prefix as the full key. Whether the
     * key existed is not reported.
     */
    public void expire(String prefixKey, String keyId, int seconds) {
        Jedis jedis = null;
        String key = getKey(prefixKey, keyId);
        String metricsName = "[Method-expire] " + prefixKey;

        Transaction t = newTransaction(metricsName);
        try {
            jedis=pool.getResource();
            jedis.expire(key, seconds);

            t.addData("expireKey", key);
            t.setStatus(Transaction.SUCCESS);

            logger.debug("设置缓存过期时间[JRedisProxy.expire].正常：key=" + key);
        } catch (Exception e) {
            t.setStatus(e);

            logger.error("设置缓存过期时间[JRedisProxy.expire].异常：key=" + key, e);
        } finally {
            if (jedis != null) {
                jedis.close();
            }
            t.complete();
        }
    }

    public boolean exists(String key) {
        return exists(key, null);
    }

    public boolean exists(String prefixKey, String keyId) {
        Jedis jedis = null;
        String key = getKey(prefixKey, keyId);
        String metricsName = "[Method-exists] " + prefixKey;

        Transaction t = newTransaction(metricsName);
        try {
            jedis=pool.getResource();
            long ttl = jedis.ttl(key);
            t.addData("ExistsKey", key);

            t.setStatus(Transaction.SUCCESS);
            logger.debug("缓存是否存在[JRedisProxy.exists].正常：key=" + key);

            // TTL -2 means no key; -1 (a key without expiry, e.g. one written by set(key,
            // value)) and a positive TTL both count as present. A failure yields false.
            if (ttl != -2) {
                return true;
            }
        } catch (Exception e) {
            t.setStatus(e);

            logger.error("缓存是否存在[JRedisProxy.exists].异常：key=" + key, e);
        } finally {
            if (jedis != null) {
                jedis.close();
            }
            t.complete();
        }

        return false;
    }

    /**
     * The metric name holds the pattern itself, not a key prefix. The result is null on failure.
     */
    public Set<String> keys(String pattern) {
        Jedis jedis = null;
        Set<String> result = null;
        String metricsName = "[Method-keys] " + pattern;

        Transaction t = newTransaction(metricsName);
        try {
            jedis=pool.getResource();
            // KEYS matches the pattern against the whole keyspace in one command.
            result = jedis.keys(pattern);

            t.addData("pattern", pattern);
            t.setStatus(Transaction.SUCCESS);
            logger.debug("获取Key列表[JRedisProxy.keys].正常：pattern=" + pattern);
        } catch (Exception e) {
            t.setStatus(e);

            logger.error("获取Key列表[JRedisProxy.keys].异常：pattern=" + pattern, e);
        } finally {
            if (jedis != null) {
                jedis.close();
            }
            t.complete();
        }

        return result;
    }

    //zadd myset 2 "two"，score对应2，member对应two
    public boolean zadd(String prefixKey, String keyId, long score, String member) {
        Jedis jedis = null;

        String key = getKey(prefixKey, keyId);

        if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(member)) {
            String metricsName = "[Method-zadd] " + prefixKey;

            Transaction t = newTransaction(metricsName);
            t.addData(key, "score=" + score + ",member=" + member);

            try {
                jedis=pool.getResource();
                // The long score is widened to the double Redis uses. The method returns true when
                // the command runs, whether the member was added or only had its score updated.
                jedis.zadd(key, score, member);

                t.setStatus(Transaction.SUCCESS);
                logger.debug("设置缓存[JRedisProxy.zadd].正常：key=" + key + ",score=" + score + ",member=" + member);

                return true;
            } catch (Exception e) {
                t.setStatus(e);

                logger.error("设置缓存[JRedisProxy.zadd].异常：key=" + key + ",score=" + score + ",member=" + member, e);
            } finally {

                if (jedis != null) {
                    jedis.close();
                }
                t.complete();
            }
        }

        return false;
    }

    public boolean zrem(String prefixKey, String keyId, String... members) {
        Jedis jedis = null;

        String key = getKey(prefixKey, keyId);

        // A null array returns false without a call, but an empty array still goes to Redis. True
        // means only that no exception occurred, not that a member was removed.
        if (StringUtils.isNotBlank(key) && members != null) {
            String metricsName = "[Method-zrem] " + prefixKey;

            Transaction t = newTransaction(metricsName);
            t.addData(key, "members=" + members);

            try {
                jedis=pool.getResource();
                jedis.zrem(key, members);

                t.setStatus(Transaction.SUCCESS);
                logger.debug("设置缓存[JRedisProxy.zrem].正常：key=" + key + ",members=" + members);

                return true;
            } catch (Exception e) {
                t.setStatus(e);

                logger.error("设置缓存[JRedisProxy.zrem].异常：key=" + key + ",members=" + members, e);
            } finally {

                if (jedis != null) {
                    jedis.close();
                }
                t.complete();
            }
        }

        return false;
    }

    /**
     * Bounds are inclusive on both sides and the long arguments are widened to doubles. Returns
     * true when the command runs, even if nothing was in range.
     */
    public boolean zremrangeByScore(String prefixKey, String keyId,long min,long max) {
        Jedis jedis = null;

        String key = getKey(prefixKey, keyId);

        if (StringUtils.isNotBlank(key)) {
            String metricsName = "[Method-zremrangeByScore] " + prefixKey;

            Transaction t = newTransaction(metricsName);
            t.addData(key, "min=" + min + ",max=" + max);

            try {
                jedis=pool.getResource();
                jedis.zremrangeByScore(key,min,max);

                t.setStatus(Transaction.SUCCESS);
                logger.debug("设置缓存[JRedisProxy.zremrangeByScore].正常：key=" + key + ",min=" + min + ",max=" + max);

                return true;
            } catch (Exception e) {
                t.setStatus(e);

                logger.error("设置缓存[JRedisProxy.zremrangeByScore].异常：key=" + key + ",min=" + min + ",max=" + max, e);
            } finally {

                if (jedis != null) {
                    jedis.close();
                }
                t.complete();
            }
        }

        return false;
    }
    /**
     * 按排名区间删除有序集合中的成员
     */
    public boolean zremrangebyrank(String prefixKey, String keyId,long start,long stop) {
        Jedis jedis = null;

        String key = getKey(prefixKey, keyId);

        if (StringUtils.isNotBlank(key)) {
            String metricsName = "[Method-zremrangebyrank] " + prefixKey;

            Transaction t = newTransaction(metricsName);
            t.addData(key, "min=" + start + ",max=" + stop);

            try {
                jedis=pool.getResource();
                // Ranks are zero-based and negative ranks count from the end, so start 0, stop -11
                // keeps only the highest 10 members. The transaction data labels these values min
                // and max.
                jedis.zremrangeByRank(key,start,stop);

                t.setStatus(Transaction.SUCCESS);
                logger.debug("设置缓存[JRedisProxy.zremrangebyrank].正常：key=" + key + ",min=" + start + ",max=" + stop);

                return true;
            } catch (Exception e) {
                t.setStatus(e);

                logger.error("设置缓存[JRedisProxy.zremrangebyrank].异常：key=" + key + ",min=" + start + ",max=" + stop, e);
            } finally {

                if (jedis != null) {
                    jedis.close();
                }
                t.complete();
            }
        }

        return false;
    }

    /**
     * 返回指定分数区间内的成员数
     */
    public long zcount(String prefixKey, String keyId,double min,double max) {
        // Stays 0 for a blank key or a failure, which can't be told apart from an empty range.
        // Both bounds are inclusive.
        long result = 0;
        Jedis jedis = null;

        String key = getKey(prefixKey, keyId);

        if (StringUtils.isNotBlank(key)) {
            String metricsName = "[Method-zcount] " + prefixKey;

            Transaction t = newTransaction(metricsName);
            t.addData(key, "min=" + min + ",max=" + max+",min="+min+",max="+max);

            try {
                jedis=pool.getResource();

                result=jedis.zcount(key,min,max);

                t.setStatus(Transaction.SUCCESS);
                logger.debug("设置缓存[JRedisProxy.zcount].正常：key=" + key + ",min=" + min + ",max=" + max+",min="+min+",max="+max);

                return result;
            } catch (Exception e) {
                t.setStatus(e);

                logger.error("设置缓存[JRedisProxy.zcount].异常：key=" + key + ",min=" + min + ",max=" + max+",min="+min+",max="+max, e);
            } finally {

                if (jedis != null) {
                    jedis.close();
                }
                t.complete();
            }
        }

        return result;
    }

    //查看区间序列
    public Set<String> zrange(String prefixKey, String keyId,long min,long max) {
        // Starts as an empty set, so blank input and failure both return an empty set rather than
        // null.
        Set<String> result = new HashSet<>();
        Jedis jedis = null;

        String key = getKey(prefixKey, keyId);

        if (StringUtils.isNotBlank(key)) {
            String metricsName = "[Method-zrange] " + prefixKey;

            Transaction t = newTransaction(metricsName);
            t.addData(key, "min=" + min + ",max=" + max+",min="+min+",max="+max);

            try {
                jedis=pool.getResource();

                // min and max go to ZRANGE as rank indexes, not scores: 0 and -1 return every
                // member, and 0 and 9 return the ten lowest-scored members.
                result=jedis.zrange(key,min,max);

                t.setStatus(Transaction.SUCCESS);
                logger.debug("设置缓存[JRedisProxy.zrange].正常：key=" + key + ",min=" + min + ",max=" + max+",min="+min+",max="+max);

                return result;
            } catch (Exception e) {
                t.setStatus(e);

                logger.error("设置缓存[JRedisProxy.zrange].异常：key=" + key + ",min=" + min + ",max=" + max+",min="+min+",max="+max, e);
            } finally {

                if (jedis != null) {
                    jedis.close();
                }
                t.complete();
            }
        }

        return result;
    }

    //按分数区间分页查询，offset/count 对应 LIMIT 参数
    public Set<String> zrangeByScore(String prefixKey, String keyId,double min,double max,int offset,int count) {
        // Returns an empty set, not null, for blank input or failure, because the result is only
        // replaced on success.
        Set<String> result = new HashSet<>();
        Jedis jedis = null;

        String key = getKey(prefixKey, keyId);

        if (StringUtils.isNotBlank(key)) {
            String metricsName = "[Method-zrangeByScore] " + prefixKey;

            Transaction t = newTransaction(metricsName);
            t.addData(key, "min=" + min + ",max=" + max+",offset="+offset+",count="+count);

            try {
                jedis=pool.getResource();

                // offset and count page through the members whose score is in [min, max]; for
                // example offset 20 and count 10 return the 21st to 30th matches.
                result=jedis.zrangeByScore(key,min,max,offset,count);

                t.setStatus(Transaction.SUCCESS);
                logger.debug("设置缓存[JRedisProxy.zrangeByScore].正常：key=" + key + ",min=" + min + ",max=" + max+",offset="+offset+",count="+count);

                return result;
            } catch (Exception e) {
                t.setStatus(e);

                logger.error("设置缓存[JRedisProxy.zrangeByScore].异常：key=" + key + ",min=" + min + ",max=" + max+",offset="+offset+",count="+count, e);
            } finally {

                if (jedis != null) {
                    jedis.close();
                }
                t.complete();
            }
        }
        return result;
    }


    /**
     * Single-key form; the argument is the full key.
     */
    public int incrAndRtnKeyTimes(String key,int expireSecond) {
        return incrAndRtnKeyTimes(key, null, expireSecond);
    }

    /**
     * Returns the counter value after this increment, or 0 for a blank key or a failure.
     */
    public int incrAndRtnKeyTimes(String prefixKey, String keyId,int expireSecond) {
        int value = 0;
        Jedis jedis = null;
        String key = getKey(prefixKey, keyId);

        if (StringUtils.isNotBlank(key)) {

            String metricsName = "[Method-incrAndRtnKeyTimes] " + prefixKey;

            Transaction t = newTransaction(metricsName);
            t.addData(key, "expireSecond=" + expireSecond);

            try {
                jedis=pool.getResource();
                // INCR on a missing key creates it as 0 and then increments it, so the first call
                // in a window returns 1.
                long count = jedis.incr(key);

                // The TTL is reset on every call, so the key expires expireSecond after the latest
                // call, not the first one. With 60 seconds and a call every 30 seconds, the count
                // keeps growing.
                jedis.expire(key, expireSecond);

                // The count is the one INCR returned, so increments made by other clients in
                // between don't change it. A value outside int range fails, and 0 is returned.
                value = Math.toIntExact(count);

                t.setStatus(Transaction.SUCCESS);
                logger.debug("设置缓存[JRedisProxy.incrAndRtnKeyTimes].正常：key=" + key + ",expireSecond=" + expireSecond +",value="+value);

                return value;
            } catch (Exception e) {
                t.setStatus(e);

                logger.error("设置缓存[JRedisProxy.incrAndRtnKeyTimes].正常：key=" + key + ",expireSecond=" + expireSecond +",value="+value, e);
            } finally {

                if (jedis != null) {
                    jedis.close();
                }
                t.complete();
            }
        }

        return value;
    }

    /**
     * No blank checks here; a missing key or field and a failure both return null, and a miss is
     * logged as a CAT event.
     */
    public String hget(String prefixKey, String keyId, String field) {
        String value = null;
        Jedis jedis = null;
        String key = getKey(prefixKey, keyId);

        String metricsName = "[Method-hget] " + prefixKey;

        Transaction t = newTransaction(metricsName);
        try {
            jedis=pool.getResource();
            value = jedis.hget(key,field);
            t.addData(key + "_" + field, value);

            if (value == null) {
                Cat.logEvent(catMetricsType, metricsName + ":missed");
            }

            t.setStatus(Transaction.SUCCESS);
            logger.debug("获取缓存[JRedisProxy.hget].正常：key=" + key + ",field=" + field + ",value=" + value);
        } catch (Exception e) {
            t.setStatus(e);

            logger.error("获取缓存[JRedisProxy.hget].异常：key=" + key + ",field=" + field + ",value=" + value, e);
        } finally {
            if (jedis != null) {
                jedis.close();
            }
            t.complete();
        }

        return value;
    }

    /**
     * The transaction data is recorded under the key alone. Any exception leaves the result null.
     */
    public Map<String,String> hgetAll(String prefixKey, String keyId) {
        Map<String,String> value = null;
        Jedis jedis = null;
        String key = getKey(prefixKey, keyId);

        String metricsName = "[Method-hgetAll] " + prefixKey;

        Transaction t = newTransaction(metricsName);
        try {
            jedis=pool.getResource();
            value = jedis.hgetAll(key);
            t.addData(key , value);

            if (value == null) {
                Cat.logEvent(catMetricsType, metricsName + ":missed");
            }

            t.setStatus(Transaction.SUCCESS);
            logger.debug("获取缓存[JRedisProxy.hgetAll].正常：key=" + key + ",value=" + value);
        } catch (Exception e) {
            t.setStatus(e);

            logger.error("获取缓存[JRedisProxy.hgetAll].异常：key=" + key + ",value=" + value, e);
        } finally {
            if (jedis != null) {
                jedis.close();
            }
            t.complete();
        }

        return value;
    }


    //hset myhash KEY_NAME VALUE
    public boolean hset(String prefixKey, String keyId, String field,String value) {
        Jedis jedis = null;

        String key = getKey(prefixKey, keyId);

        // Blank key, field or value returns false with no write. An existing field is overwritten
        // and the call still returns true.
        if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(field) && StringUtils.isNotBlank(value)) {
            String metricsName = "[Method-hset] " + prefixKey;

            Transaction t = newTransaction(metricsName);
            t.addData(key + "_" + field, value);

            try {
                jedis=pool.getResource();
                jedis.hset(key, field, value);

                t.setStatus(Transaction.SUCCESS);
                logger.debug("设置缓存[JRedisProxy.hset].正常：key=" + key + ",field=" + field +",value="+value);

                return true;
            } catch (Exception e) {
                t.setStatus(e);

                logger.error("设置缓存[JRedisProxy.hset].异常：key=" + key + ",field=" + field+",value="+value, e);
            } finally {

                if (jedis != null) {
                    jedis.close();
                }
                t.complete();
            }
        }

        return false;
    }

    /**
     * Returns true only when exactly one field was removed. An absent field makes Redis reply 0,
     * which is recorded with the status "failed" and returns false, as a failure does.
     */
    public boolean hdel(String prefixKey, String keyId, String field) {
        Jedis jedis = null;

        String key = getKey(prefixKey, keyId);

        if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(field)) {
            String metricsName = "[Method-hdel] " + prefixKey;

            Transaction t = newTransaction(metricsName);
            t.addData(key, field);

            try {
                jedis=pool.getResource();
                Long result = jedis.hdel(key, field);

                // Since a single field is deleted, Redis can only reply 0 or 1 here.
                if(result == 1){
                    t.setStatus(Transaction.SUCCESS);
                    logger.debug("设置缓存[JRedisProxy.hdel].正常：key=" + key+",field="+field);
                    return true;

                }
                t.setStatus("failed");
                logger.debug("设置缓存[JRedisProxy.hdel].失败：key=" + key+",field="+field+",result="+result);

                return false;
            } catch (Exception e) {
                t.setStatus(e);

                logger.error("设置缓存[JRedisProxy.hdel].异常：key=" + key+",field="+field, e);
            } finally {

                if (jedis != null) {
                    jedis.close();
                }
                t.complete();
            }
        }

        return false;
    }

}
