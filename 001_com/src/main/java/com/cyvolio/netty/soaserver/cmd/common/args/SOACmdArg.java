/*
 * Holds the query fields that ISOACmdService.findSOACmd accepts: an interface name, an
 * asynchronous flag and an admin flag. The flags are Boolean wrappers, so each can be left null.
 */
package com.cyvolio.netty.soaserver.cmd.common.args;

/**
 * SOA命令参数体
 *
 */
public class SOACmdArg {
	private String interfaceName;
	private Boolean isAsynMethod;
	private Boolean isAdmin;

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public Boolean getIsAsynMethod() {
		return isAsynMethod;
	}

	public void setIsAsynMethod(Boolean isAsynMethod) {
		this.isAsynMethod = isAsynMethod;
	}

	public Boolean getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(Boolean isAdmin) {
		this.isAdmin = isAdmin;
	}
}
