/*
 * Holds the server settings as a Spring bean. SpringBootstrap writes each @Config field under its
 * field name, and the getters hand the values to the servers, some with derived defaults. The two
 * static cached pools exist from class load, while the pipeline executor is created on its first
 * request.
 */
package com.cyvolio.netty.util;

import com.cyvolio.netty.util.spring.Config;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.springframework.stereotype.Component;

/**
 * Server settings. SpringBootstrap fills the @Config fields from the classpath file
 * serverconfig.properties; a key that is absent keeps the value below.
 */
@Component
public class NettyServerConfig {

	/**
	 * Static, so every instance and every server uses the same two pools.
	 */
	public static ExecutorService bossExecutor = Executors.newCachedThreadPool();
	public static ExecutorService workerExecutor = Executors.newCachedThreadPool();

	// 端口，小于等于0不开启
	@Config
	private int listen_port = 0;
	@Config
	private int listen_soa_port = 0;
	@Config
	private int listen_grpc_port = 0;

	// 业务IP白名单
	@Config
	private String ipWhiteList = "";

	@Config
	private boolean consulIsEnable = false;
	@Config
	private String consulServiceName = "";

	// 小于等于0时取CPU数*2
	@Config
	private int workerCount = 0;
	@Config
	private int connectTimeoutMillis = 3000;
	@Config
	private int receiveBufferSize = 65536;
	@Config
	private int sendBufferSize = 65536;

	// 业务线程池插入位置：null不插入，空串放在最前
	@Config
	private String plAddBefore = null;
	/**
	 * This thread count and the two byte limits below are read only when getPipelineExecutor first
	 * builds the executor; later changes have no effect.
	 */
	@Config
	private int pipelineThreadCount = 16;
	/**
	 * Limit in bytes per channel; the next field is the limit across all channels.
	 */
	@Config
	private long maxChannelMemorySize = 1048576;
	@Config
	private long maxTotalMemorySize = 67108864;

	@Config
	private String jredisPropertiesUrl = "";

	// SOA签名Key
	@Config
	private String soaSignKey = "";

	private Executor pipelineExecutor;

	public int getListen_port() {
		return listen_port;
	}

	public int getListen_soa_port() {
		return listen_soa_port;
	}

	public int getListen_grpc_port() {
		return listen_grpc_port;
	}

	public String getIpWhiteList() {
		return ipWhiteList;
	}

	public boolean isConsulIsEnable() {
		return consulIsEnable;
	}

	public String getConsulServiceName() {
		return consulServiceName;
	}

	public int getRealWorkerCount() {
		// E.g. with 8 processors, a workerCount of 0 gives 16 workers.
		return workerCount > 0 ? workerCount : Runtime.getRuntime().availableProcessors() * 2;
	}

	public int getConnectTimeoutMillis() {
		return connectTimeoutMillis;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public String getPlAddBefore() {
		return plAddBefore;
	}

	public String getJredisPropertiesUrl() {
		return jredisPropertiesUrl;
	}

	public String getSoaSignKey() {
		return soaSignKey;
	}

	/**
	 * One executor, shared by the HTTP and SOA pipelines.
	 */
	public synchronized Executor getPipelineExecutor() {
		// Built on the first call, using the field values at that moment. synchronized keeps two
		// concurrent first calls from building two executors.
		if (pipelineExecutor == null) {
			pipelineExecutor = new OrderedMemoryAwareThreadPoolExecutor(pipelineThreadCount, maxChannelMemorySize, maxTotalMemorySize);
		}
		return pipelineExecutor;
	}
}
