/*
 * Holds the connection settings of one application: service host and port, connection timeout,
 * sign key, the consul flag, and the gRPC host and port. The settings can come from a classpath
 * properties resource, from a Properties object, or from another instance. The resource
 * constructor loads the Properties and then hands them to the Properties constructor. That
 * constructor reads each key with a fallback default. SOAServiceCmdFactory extends this class, so
 * its settings are in place before that subclass builds its client factories.
 */
package com.cyvolio.netty.soaserver.component;

import com.cyvolio.netty.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * SOA服务基础
 * 
 */
public class SOAServiceBase {
	private static final Logger log = Log.getLogger();

	// 应用名称
	private String appName;

	// 服务Host
	private String serviceHost;
	// 服务Port
	private int servicePort;
	// 连接超时间时间 ms
	private int connectionTimeout = 2000;

	// 签名Key
	private String signKey;
	// 是否启用consul服务发现功能
	private boolean consulIsEnable = false;

	// grpc服务的host
	private String grpcServiceHost;

	// grpc服务的port
	private int grpcServicePort;

	/**
	 * @param appName 应用名
	 * @param configUrl 基于classloader，classpath标记文件
	 */
	public SOAServiceBase(String appName, String configUrl) {
		// If the resource cannot be loaded, an empty Properties is passed on. Every field then
		// takes its default: empty host and key, port 0, timeout 2000, consul off.
		this(appName, getServiceClientProperties(configUrl));
	}

	/**
	 * @param appName
	 * @param properties 包含了ServiceHost/ServicePort/ConnectionTimeout(默认2000ms)/SignKey
	 */
	public SOAServiceBase(String appName, Properties properties) {
		this.appName = appName;
		// Keys are matched exactly, including case: ServiceHost, ServicePort, ConnectionTimeout,
		// SignKey, ConsulIsEnable, GRPCServiceHost and GRPCServicePort.
		this.serviceHost = properties.getProperty("ServiceHost", "");
		// Integer.parseInt throws NumberFormatException when a port or the timeout is present but
		// is not a plain integer, such as "80a".
		this.servicePort = Integer.parseInt(properties.getProperty("ServicePort", "0"));
		this.connectionTimeout = Integer.parseInt(properties.getProperty("ConnectionTimeout", "2000"));
		this.signKey = properties.getProperty("SignKey", "");
		// Boolean.parseBoolean gives true only for "true", in any case. Any other text turns the
		// flag off.
		this.consulIsEnable = Boolean.parseBoolean(properties.getProperty("ConsulIsEnable", "false"));
		this.grpcServiceHost = properties.getProperty("GRPCServiceHost", "");
		this.grpcServicePort = Integer.parseInt(properties.getProperty("GRPCServicePort", "0"));
	}

	/**
	 * Copies every field through the getters. A null serviceBase throws NullPointerException.
	 */
	public SOAServiceBase(SOAServiceBase serviceBase) {
		this.appName = serviceBase.getAppName();
		this.serviceHost = serviceBase.getServiceHost();
		this.servicePort = serviceBase.getServicePort();
		this.connectionTimeout = serviceBase.getConnectionTimeout();
		this.signKey = serviceBase.getSignKey();
		this.consulIsEnable = serviceBase.isConsulIsEnable();
		this.grpcServiceHost = serviceBase.getGrpcServiceHost();
		this.grpcServicePort = serviceBase.getGrpcServicePort();
	}

	/**
	 * 获取服务端配置
	 * 
	 * @param configUrl
	 *            基于classloader，classpath标记文件
	 * @return
	 */
	private static Properties getServiceClientProperties(String configUrl) {
		// The resource is resolved by this class's class loader, so configUrl is a resource name
		// counted from the classpath root.
		Properties config = new Properties();

		// A blank or null configUrl returns empty Properties and logs nothing.
		if (StringUtils.isNotBlank(configUrl)) {
			try (InputStream in = SOAServiceBase.class.getClassLoader().getResourceAsStream(configUrl)) {
				// A missing resource becomes a FileNotFoundException, which the IOException catch
				// below logs. The method never throws; it returns config, which is empty when the
				// resource is missing.
				if (in == null) {
					throw new FileNotFoundException(configUrl);
				}
				config.load(in);
				log.debug("获取服务客户端配置[SOAServiceBase.getServiceClientProperties].正常：configUrl" + configUrl);
			} catch (IOException e) {
				log.error("获取服务客户端配置[SOAServiceBase.getServiceClientProperties].异常：configUrl" + configUrl, e);
			}
		}

		return config;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getServiceHost() {
		return serviceHost;
	}

	public void setServiceHost(String serviceHost) {
		this.serviceHost = serviceHost;
	}

	public int getServicePort() {
		return servicePort;
	}

	public void setServicePort(int servicePort) {
		this.servicePort = servicePort;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public String getSignKey() {
		return signKey;
	}

	public void setSignKey(String signKey) {
		this.signKey = signKey;
	}

	public boolean isConsulIsEnable() {
		return consulIsEnable;
	}

	public void setConsulIsEnable(boolean consulIsEnable) {
		this.consulIsEnable = consulIsEnable;
	}

	public String getGrpcServiceHost() {
		return grpcServiceHost;
	}

	public void setGrpcServiceHost(String grpcServiceHost) {
		this.grpcServiceHost = grpcServiceHost;
	}

	public int getGrpcServicePort() {
		return grpcServicePort;
	}

	public void setGrpcServicePort(int grpcServicePort) {
		this.grpcServicePort = grpcServicePort;
	}
}
