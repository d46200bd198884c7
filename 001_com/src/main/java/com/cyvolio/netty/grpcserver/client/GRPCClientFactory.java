package com.cyvolio.netty.grpcserver.client;

import com.cyvolio.netty.grpcserver.interceptor.CatClientInterceptor;
import com.cyvolio.netty.grpcserver.nameresolver.ConsulNameResolverProvider;
import com.cyvolio.netty.soaserver.component.SOAServiceBase;
import com.cyvolio.netty.util.GRPCServerHelper;
import com.cyvolio.netty.util.Log;

import io.grpc.Channel;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.AbstractStub;
import io.grpc.util.RoundRobinLoadBalancerFactory;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * GRPC集群工厂类   
 *
 */
public class GRPCClientFactory{
	private static final Logger log = Log.getLogger();
	
	/**
	 * Supplies the application name for the channel target and the connection timeout applied to
	 * each stub.
	 */
	private SOAServiceBase serviceBase;
	
	private ManagedChannel grpcChannel;

	public GRPCClientFactory(SOAServiceBase serviceBase) {
		this.serviceBase = serviceBase;
		
		grpcChannel = ManagedChannelBuilder
			.forTarget("consul:///" + this.serviceBase.getAppName())
			.nameResolverFactory(new ConsulNameResolverProvider(serviceBase))
			.usePlaintext(true)
			.loadBalancerFactory(RoundRobinLoadBalancerFactory.getInstance())
			.build();
	}

	public AbstractStub<?> newBlockingStub(Class grpcServiceInterface){
		AbstractStub<?> stub = null;
		
		if(grpcServiceInterface == null)
			throw new RuntimeException("grpcServiceInterface为空");
		
		try{
			// Calls the static newBlockingStub(Channel) factory that gRPC generates on the service
			// class. Any reflection failure is caught below, and the method then returns null
			// instead of throwing.
			Method method = grpcServiceInterface.getMethod("newBlockingStub", Channel.class);
			if(method != null){
				stub = (AbstractStub<?>)method.invoke(null, grpcChannel);
				// withOption returns a new stub, so the result must be reassigned for the flag to
				// apply.
				stub = stubWithCommon(stub).withOption(GRPCServerHelper.COKey_IsAsyncInterface, false);
			}
		}catch(Exception e){
			e.printStackTrace();
			log.error("GRPC客户端工厂类实例GRPC接口[newBlockingStub].异常.接口名：" + grpcServiceInterface.getName(), e);
		}
		
		return stub;
	}
	
	public AbstractStub<?> newFutureStub(Class grpcServiceInterface){
		AbstractStub<?> stub = null;
		
		if(grpcServiceInterface == null)
			throw new RuntimeException("grpcServiceInterface为空");
		
		try{
			Method method = grpcServiceInterface.getMethod("newFutureStub", Channel.class);
			if(method != null){
				stub = (AbstractStub<?>)method.invoke(null, grpcChannel);
				stub = stubWithCommon(stub).withOption(GRPCServerHelper.COKey_IsAsyncInterface, true);
			}
		}catch(Exception e){
			e.printStackTrace();
			log.error("GRPC客户端工厂类实例GRPC接口[newFutureStub].异常.接口名：" + grpcServiceInterface.getName(), e);
		}
		
		return stub;
	}
	
	private AbstractStub<?> stubWithCommon(AbstractStub<?> stub){
		//组装客户端拦截器
		stub = stub.withInterceptors(
			new CatClientInterceptor()
		);
		
		//设置客户端连接超时时间
		long connectionTimeout = serviceBase.getConnectionTimeout();
		// A timeout of zero or less leaves the timeout option unset on the stub.
		if(connectionTimeout > 0){
			stub = stub.withOption(GRPCServerHelper.COKey_ConnectionTimeout, connectionTimeout);
		}
		
		return stub;
	}
	
	public void shutdowm() throws InterruptedException {
		// Waits at most five seconds for the channel to terminate after shutdown.
		if(grpcChannel != null)
			grpcChannel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
	}
}
