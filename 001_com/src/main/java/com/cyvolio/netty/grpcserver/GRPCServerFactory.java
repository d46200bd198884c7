/*
 * Builds and starts one gRPC server for the Spring application. start() checks the configured gRPC
 * port, then collects every Spring bean that implements BindableService. It wraps each of those
 * beans in its own CatServerInterceptor and binds the server on that port. The started server is
 * kept in grpcServer.
 */
package com.cyvolio.netty.grpcserver;

import com.cyvolio.netty.grpcserver.interceptor.CatServerInterceptor;
import com.cyvolio.netty.util.Log;
import com.cyvolio.netty.util.NetUtil;
import com.cyvolio.netty.util.NettyServerConfig;
import com.cyvolio.netty.util.spring.BeanUtil;
import com.cyvolio.netty.util.spring.SpringBootstrap;

import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerInterceptors;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GRPCServerFactory {
	
	private static final Logger log = Log.getLogger();
	
	@Autowired
    private NettyServerConfig config;
	
	/**
	 * Set only by start(), so it stays null until start() has built the server.
	 */
	private Server grpcServer;

	public GRPCServerFactory() {
	}
	
	public void start() throws Exception {
		
		// Zero or negative ports are rejected before any bean lookup or socket check.
		if(config.getListen_grpc_port() <= 0){
			throw new Exception("GRPC 服务启动端口必须大于0");
		}
		
		NetUtil.checkSocketPortBind(config.getListen_grpc_port());
		
		List<BindableService> bsList = getBindableServiceList();
		
		// getBindableServiceList never returns null, so an empty list is what triggers this
		// failure.
		if(bsList == null || bsList.size() == 0){
			throw new Exception("GRPC 服务启动 未找到服务实现类");
		}
		
		ServerBuilder<?> serverBuilder = ServerBuilder.forPort(config.getListen_grpc_port());

		for (BindableService bindableService : bsList) {
			//组装服务端拦截器
			serverBuilder.addService(ServerInterceptors.intercept(bindableService, new CatServerInterceptor()));
		}
		
		grpcServer = serverBuilder.build();
		grpcServer.start();
	}
	
	private List<BindableService> getBindableServiceList() {
		
		List<BindableService> bsList = new ArrayList<>();
		for (String name : SpringBootstrap.getContext().getBeanDefinitionNames()) {
			Object obj = BeanUtil.getTypedBean(name);
			if(obj instanceof BindableService){
				bsList.add((BindableService)obj);
			}
		}
		return bsList;
	}
}
