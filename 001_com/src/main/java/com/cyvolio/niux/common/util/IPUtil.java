package com.cyvolio.niux.common.util;

import com.dianping.cat.configuration.NetworkInterfaceManager;

/**
 * This host's address and name, as the CAT client sees them (-Dhost.ip= sets the address).
 */
public class IPUtil {

	public static String getLocalHostAddress() {
		return NetworkInterfaceManager.INSTANCE.getLocalHostAddress();
	}

	public static String getLocalHostName() {
		return NetworkInterfaceManager.INSTANCE.getLocalHostName();
	}
}
