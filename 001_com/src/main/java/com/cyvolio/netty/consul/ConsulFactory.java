/*
 * Resolves the Consul agent address and environment from the application's environment properties
 * and hands out one shared ConsulClient. CONSUL_ENV is fixed once, when the class loads, so
 * ApplicationHelper.environment must already be set at that point. getConsulClient reads host and
 * port again on every call and builds a new client only when they differ from the cached pair.
 * Service registration goes through a new ServiceClient on each call.
 */
package com.cyvolio.netty.consul;

import com.cyvolio.netty.consul.service.ServiceClient;
import com.ecwid.consul.v1.ConsulClient;
import com.teldelio.ApplicationHelper;

/**
 * The Consul agent this process talks to: consul.host and consul.port (default localhost:8500),
 * and the environment consul.env (default Dev).
 */
public class ConsulFactory {

	public enum Env {
		Dev, Test, PreRelease, Release
	}

	/**
	 * Read once at class load through getEnv: "release" matches Release, while a missing or
	 * unknown name such as "staging" gives Dev.
	 */
	public static final Env CONSUL_ENV = getEnv(ApplicationHelper.environment.getProperty("consul.env"));

	private static final ConsulFactory INSTANCE = new ConsulFactory();

	private ConsulClient consulClient;
	private String consulAddress;

	public static ConsulFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Built again only when consul.host or consul.port has changed.
	 */
	public synchronized ConsulClient getConsulClient() {
		String host = getProperty("consul.host", "localhost");
		int port = Integer.parseInt(getProperty("consul.port", "8500"));
		// Comparing the joined "host:port" string, e.g. "localhost:8500", lets a changed property
		// take effect on the next call, and the method's lock keeps two threads from building
		// clients at once.
		if (consulClient == null || !(host + ":" + port).equals(consulAddress)) {
			consulClient = new ConsulClient(host, port);
			consulAddress = host + ":" + port;
		}
		return consulClient;
	}

	public void registerService(String serviceName, int httpPort, int grpcPort) throws Exception {
		new ServiceClient().registerService(serviceName, httpPort, grpcPort);
	}

	private static String getProperty(String key, String defaultValue) {
		String value = ApplicationHelper.environment.getProperty(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * equalsIgnoreCase(null) is false for every constant, so a null name also ends at the Dev
	 * fallback.
	 */
	private static Env getEnv(String name) {
		for (Env env : Env.values()) {
			if (env.name().equalsIgnoreCase(name)) {
				return env;
			}
		}
		return Env.Dev;
	}
}
