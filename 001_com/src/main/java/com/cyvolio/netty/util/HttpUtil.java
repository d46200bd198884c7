package com.cyvolio.netty.util;

import com.cyvolio.niux.common.util.IPUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Addresses of this host and of remote peers.
 */
public class HttpUtil {
	private static final Logger log = Log.getLogger();

	/**
	 * The one address this host is known by.
	 */
	public static String getLocalSampleIP() {
		return IPUtil.getLocalHostAddress();
	}

	/**
	 * Every address of every local interface.
	 */
	public static Collection<String> getLocalIP() {
		Set<String> ips = new LinkedHashSet<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					ips.add(address.getHostAddress());
				}
			}
		} catch (SocketException e) {
			log.error("获取本机IP[HttpUtil.getLocalIP].异常", e);
		}
		return ips;
	}

	public static String getIP(InetSocketAddress address) {
		return address.getAddress().getHostAddress();
	}
}
