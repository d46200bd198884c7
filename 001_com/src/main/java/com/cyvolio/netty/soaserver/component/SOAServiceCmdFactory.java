/*
 * Subclass of SOAServiceBase that, after its settings are read, builds an SOA client factory and
 * gets an ISOACmdService proxy from it. It then adds itself to a static list shared by every
 * instance, and builds a gRPC client factory from itself. super runs first, so both factories
 * receive an instance whose settings are already filled. The list is a plain ArrayList with
 * nothing here that removes entries, so each constructed factory stays referenced by it.
 */
package com.cyvolio.netty.soaserver.component;

import com.cyvolio.netty.grpcserver.client.GRPCClientFactory;
import com.cyvolio.netty.soaserver.client.SOAClientFactory;
import com.cyvolio.netty.soaserver.cmd.common.ISOACmdService;
import com.cyvolio.netty.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * 操作命令服务
 *
 */
public class SOAServiceCmdFactory extends SOAServiceBase {
	private static final Logger log = Log.getLogger();

	// SOA服务工厂
	private SOAClientFactory soaClientFactory;
	
	// GRPC服务工厂
	private GRPCClientFactory grpcClientFactory;
	
	// SOA命令服务
	private ISOACmdService soaCmdService;

	// SOA服务工厂列表
	private static List<SOAServiceCmdFactory> soaServiceCmdFactoryList = new ArrayList<SOAServiceCmdFactory>();

	/**
	 * @param appName
	 *            应用名
	 * @param configUrl
	 *            基于classloader，classpath标记文件
	 */
	public SOAServiceCmdFactory(String appName, String configUrl) {
		super(appName, configUrl);
		// newSOAClientFactory also sets soaCmdService as a side effect. It must run before
		// getSoaCmdService returns anything but null.
		this.soaClientFactory = newSOAClientFactory();
		
		// Both constructors register the instance. Registration happens before grpcClientFactory
		// is assigned.
		soaServiceCmdFactoryList.add(this);
		
		this.grpcClientFactory = new GRPCClientFactory(this);
	}

	/**
	 * @param appName
	 * @param properties
	 */
	public SOAServiceCmdFactory(String appName, Properties properties) {
		super(appName, properties);
		this.soaClientFactory = newSOAClientFactory();
		
		soaServiceCmdFactoryList.add(this);
		
		this.grpcClientFactory = new GRPCClientFactory(this);
	}

	private SOAClientFactory newSOAClientFactory() {
		SOAClientFactory soaClient = new SOAClientFactory(this);

		// The proxy comes from the new factory before that factory is stored in the
		// soaClientFactory field.
		this.soaCmdService = (ISOACmdService) soaClient.getObject(ISOACmdService.class);

		return soaClient;
	}

	/**
	 * @param rpcOutput
	 * @return
	 * @throws Exception
	 */
	public Object invokeRpcOutput(RpcOutput rpcOutput) throws Exception {
		// Sends an already built RpcOutput through a proxy base from the SOA client factory and
		// returns the result of that call.
		return soaClientFactory.newInterfaceProxyBase(null).invoke(rpcOutput);
	}

	protected SOAClientFactory getSoaClientFactory() {
		return this.soaClientFactory;
	}

	public GRPCClientFactory getGrpcClientFactory(){
		return this.grpcClientFactory;
	}
	
	public ISOACmdService getSoaCmdService() {
		return soaCmdService;
	}

	/**
	 * Returns the live static list, not a copy, so callers see, and can change, the shared
	 * registry.
	 */
	public static List<SOAServiceCmdFactory> getSoaServiceCmdFactoryList() {
		return soaServiceCmdFactoryList;
	}
}
