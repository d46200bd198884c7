/*
 * Wraps CAT transactions for SQL, cache and other calls. A newTransaction* method opens a
 * transaction, and newTransactionSuccess or newTransactionError sets its status and completes it.
 * A blank name yields null, and both closing methods ignore null, so callers can pass the result
 * along without checks.
 */
package com.cyvolio.netty.util;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;

import org.apache.commons.lang.StringUtils;

public class MetricsUtil {

    //////// 上报Metrics数据 ////////

    /**
     * 创建SQL类型的事务,name为空时返回null
     */
    public static Transaction newTransactionSql(String name) {
        Transaction t = null;
        if (StringUtils.isNotBlank(name)) {
            t = Cat.newTransaction("SQL", name);
        }
        return t;
    }

    public static Transaction newTransactionCache(String name) {
        Transaction t = null;
        if (StringUtils.isNotBlank(name)) {
            t = Cat.newTransaction("Cache", name);
        }
        return t;
    }

    public static Transaction newTransactionOther(String name) {
        Transaction t = null;
        if (StringUtils.isNotBlank(name)) {
            t = Cat.newTransaction("Other", name);
        }
        return t;
    }

    public static void newTransactionSuccess(Transaction t) {
        if (t != null) {
            t.setStatus(Transaction.SUCCESS);
            t.complete();
        }
    }

    public static void newTransactionError(Transaction t, Throwable e) {
        if (t != null) {
            // The Throwable itself is recorded as the status, in place of the SUCCESS constant.
            t.setStatus(e);
            t.complete();
        }
    }
}
