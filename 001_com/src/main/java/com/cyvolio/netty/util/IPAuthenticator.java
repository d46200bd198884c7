/*
 * Checks a client IP against a whitelist that reload() builds from a fixed global list, a settable
 * business list and, optionally, the local server's own addresses. reload() sorts the entries into
 * an exact-match set and a wildcard set, then assigns them to the static fields that auth() reads.
 * Until reload() first runs, both sets are empty and every IP is rejected.
 */
package com.cyvolio.netty.util;

import com.cyvolio.netty.httpserver.component.XLHttpRequest;
import com.cyvolio.netty.httpserver.exception.IpAuthError;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * IP白名单验证类
 * <p>
 * 包含全局白名单验证，以及业务白名单控制校验
 */
public class IPAuthenticator {
    private static final Logger log = Log.getLogger();

    // 白名单集合,包含和匹配
    private static Set<String> WHITE_LIST_ALL = Collections.emptySet();
    // 包含
    private static Set<String> WHITE_LIST_CONTAINS = Collections.emptySet();
    // 匹配
    private static Set<String> WHITE_LIST_MATCH = Collections.emptySet();
    private static final String SPLIT = ",";
    // 全局白名单
    private static final String GLOBAL_WHITE_IP = "203.0.113.82,192.168.*.*";
    // 业务白名单
    private static String businessWhiteIp = "";
    //是否放过本地ip
    public static boolean LOCALHOST_PASS = true;

    /**
     * 检查请求的IP是否在白名单中
     */
    public static void auth(XLHttpRequest request) throws IpAuthError {
        String ip = IPGetterHelper.getRequestIp(request);
        auth(ip);
    }

    /**
     * An exact hit returns at once. Otherwise each wildcard entry is tried in turn, and if none
     * matches, the shared IpAuthError instance is thrown.
     */
    public static void auth(String ip) throws IpAuthError {
        // 包括检查
        if (WHITE_LIST_CONTAINS.contains(ip)) {
            return;
        }
        // 正则匹配
        if (WHITE_LIST_MATCH.size() > 0) {
            for (String ipMatch : WHITE_LIST_MATCH) {
                //只支持*匹配 支持6.168.1.*,192.168.*.6,*.168.1.6,*.*.*.* 等格式
                ipMatch = ipMatch.replace(".", "\\.");
                ipMatch = ipMatch.replace("*", "(.*)");
                // Each pattern is compiled again on every call.
                Pattern p = Pattern.compile(("^" + ipMatch + "$"), Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(ip);
                if (m.matches()) {
                    return;
                }
            }
        }
        throw IpAuthError.INSTANCE;
    }

    /**
     * 获取当前的白名单列表
     */
    public static String getIPWhiteList() {
        return WHITE_LIST_ALL.toString();
    }

    /**
     * 重新加载白名单
     */
    public static void reload() {
        // The new sets are filled first and assigned only at the end, so auth() keeps reading the
        // previous sets until then.
        Set<String> containsWhiteIpList = new LinkedHashSet<String>();
        Set<String> matchWhiteIpList = new LinkedHashSet<String>();
        if (LOCALHOST_PASS) { //如果表示放过,默认放本地服务器IP
            containsWhiteIpList.addAll(HttpUtil.getLocalIP());
            containsWhiteIpList.add("127.0.0.1");
        }
        // 取出全局白名单,增加业务白名单 businessWhiteIp
        String ipStr = GLOBAL_WHITE_IP + SPLIT + businessWhiteIp;
        // StringUtils.split drops empty tokens, so an empty business list adds nothing despite the
        // trailing comma.
        if (StringUtils.isNotBlank(ipStr)) {
            String[] ipArr = StringUtils.split(ipStr, SPLIT);
            for (String ip : ipArr) {
                if (StringUtils.isNotBlank(ip)) {
                    ip = ip.trim();
                    // Any entry containing * goes to the wildcard set; all other entries must
                    // match exactly.
                    if (ip.contains("*")) {
                        matchWhiteIpList.add(ip);
                    } else {
                        containsWhiteIpList.add(ip);
                    }
                }
            }
        }
        WHITE_LIST_CONTAINS = containsWhiteIpList;
        WHITE_LIST_MATCH = matchWhiteIpList;
        // 合并后,加载到WHITE_LIST_ALL
        WHITE_LIST_ALL = new LinkedHashSet<String>();
        WHITE_LIST_ALL.addAll(matchWhiteIpList);
        WHITE_LIST_ALL.addAll(containsWhiteIpList);
    }

    // get,set////////////////////////

    public static String getBusinessWhiteIp() {
        return businessWhiteIp;
    }

    /**
     * The new value takes effect only on the next reload().
     */
    public static void setBusinessWhiteIp(String businessWhiteIp) {
        IPAuthenticator.businessWhiteIp = businessWhiteIp;
    }
}
