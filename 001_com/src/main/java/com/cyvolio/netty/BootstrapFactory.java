/*
 * Boots a Netty server process: it loads a Spring context, fetches this class as the
 * bootstrapFactory bean, then either exits on a stop argument or starts the listeners. Startup
 * runs in a fixed order: Netty logging, the IP whitelist and optional Consul registration,
 * creation of the one NIO socket factory, the caller's initial callback, then the HTTP, SOA and
 * gRPC servers. Each server is skipped when its configured port is not positive. Any throwable
 * during startup prints its stack trace and ends the JVM with -1, so a failed start does not leave
 * the process half running.
 */
package com.cyvolio.netty;

import com.cyvolio.netty.consul.ConsulFactory;
import com.cyvolio.netty.grpcserver.GRPCServerFactory;
import com.cyvolio.netty.httpserver.HttpServerPipelineFactory;
import com.cyvolio.netty.httpserver.component.AbstractPageDispatcher;
import com.cyvolio.netty.soaserver.SOAServerPipelineFactory;
import com.cyvolio.netty.soaserver.component.BaseSOAPageDispatcher;
import com.cyvolio.netty.util.IPAuthenticator;
import com.cyvolio.netty.util.Log;
import com.cyvolio.netty.util.NetUtil;
import com.cyvolio.netty.util.NettyServerConfig;
import com.cyvolio.netty.util.NioSocketBootstrapFactory;
import com.cyvolio.netty.util.spring.BeanUtil;
import com.cyvolio.netty.util.spring.SpringBootstrap;

import java.net.InetSocketAddress;

import javax.annotation.Resource;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.logging.InternalLoggerFactory;
import org.jboss.netty.logging.Slf4JLoggerFactory;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class BootstrapFactory {

	private static final Logger log = Log.getLogger();
	
	/**
	 * Set by the static main once Spring has loaded; it is null before that and is shared through
	 * the class by every caller.
	 */
	public static ApplicationContext CONTEXT;

	@Autowired
	private NettyServerConfig config;
	
	/**
	 * Both callbacks are set by the static main on the Spring-created bean after the context
	 * loads, not by Spring itself; null means none was given.
	 */
	private Runnable initialRunnable = null;
	
	private Runnable shutdownRunnable = null;
	
	public boolean isStop(){
		return false;
	}
	
	@Autowired
	private AbstractPageDispatcher pageDispatcher;
	@Autowired
	private BaseSOAPageDispatcher soaBasePageDispatcher;
	
	//http & soa 共用
	private NioServerSocketChannelFactory serverSocketChannelFactory;

	@Resource
	private HttpServerPipelineFactory httpServerPipelineFactory;
	@Resource
	private SOAServerPipelineFactory soaServerPipelineFactory;
	@Resource
	private GRPCServerFactory grpcServerFactory;
	
	/**
	 * 启动 Netty Server
	 * @param args
	 * @param initialRunnable 用户自定义的启动加载函数
	 * @param springConfigLocations
	 * @throws Exception
	 */
	public static ApplicationContext main(String[] args,Runnable initialRunnable,String... springConfigLocations)throws Exception{
		return main(args,initialRunnable,null,springConfigLocations);
	}
	
	/**
	 * 启动 Netty Server
	 * @param args 同main 方法格式一致
	 * @param initialRunnable 用户自定义的启动加载函数
	 * @param shutdownRunnable 用户自定义的关闭函数
	 * @param springConfigLocations spring配置文件所在位置
	 * @throws Exception
	 */
	public static ApplicationContext main(String[] args,Runnable initialRunnable,Runnable shutdownRunnable,String... springConfigLocations)throws Exception{
		
		log.debug("Netty服务.引导程序.开始");
		
		try {
			long before = System.currentTimeMillis();
			// A context that fails to load ends the process with status 1 before any bean is
			// looked up.
			CONTEXT = SpringBootstrap.load(springConfigLocations);
			System.err.println("----->loadContext      ["+(System.currentTimeMillis()-before)+"MS]");
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
		
		// The bean is fetched under the name "bootstrapFactory", which is Spring's default name
		// for this @Component, so its autowired and injected fields are already filled.
		BootstrapFactory bootstrapFactory = BeanUtil.getTypedBean("bootstrapFactory");

		bootstrapFactory.initialRunnable = initialRunnable;
		bootstrapFactory.shutdownRunnable = shutdownRunnable;
		
		// A stop or shutdown argument exits with status 0 after the context has loaded but before
		// any port is bound; see isArgWhat for the matching rule.
		if(isArgWhat(args,"stop","shutdown")){
			System.exit(0);
		}else{
			
			log.debug("Netty服务.服务启动.开始");
			bootstrapFactory.start();
			log.debug("Netty服务.服务启动.结束");
		}
		

		log.debug("Netty服务.引导程序.结束");
		
		return CONTEXT;
	}
	
	public static ApplicationContext main(String[] args,String... springConfigLocations)throws Exception{
		return main(args,null,null,springConfigLocations);
	}
	
	private void start()throws Exception{
		try {
			// initEnv must run before the two Netty servers because it creates
			// serverSocketChannelFactory, which both initHttpServer and initSOAServer hand to
			// their ServerBootstrap.
			initEnv();
			initOutter();
			
			initHttpServer();
			initSOAServer();
			initGRPCServer();

			// The hook is added only after every server has started, so a start that fails and
			// calls System.exit(-1) does not run it.
			if (shutdownRunnable != null) {
				Runtime.getRuntime().addShutdownHook(new Thread(shutdownRunnable));
			}
			SpringBootstrap.afterBootstrap();
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(-1);
		}
	}

	private void initEnv() throws Exception {
		InternalLoggerFactory.setDefaultFactory(new Slf4JLoggerFactory());
		
		IPAuthenticator.setBusinessWhiteIp(config.getIpWhiteList());

		IPAuthenticator.reload();

		// 服务注册
		if (config.isConsulIsEnable()) {
			String serviceName = config.getConsulServiceName();
			int httpPort = config.getListen_port();
			int grpcPort = config.getListen_grpc_port();
			ConsulFactory.getInstance().registerService(serviceName, httpPort, grpcPort);
		}
		
		serverSocketChannelFactory = new NioServerSocketChannelFactory(
				NettyServerConfig.bossExecutor, 
				NettyServerConfig.workerExecutor,
				config.getRealWorkerCount() 
		);
	}

	/**
	 * Runs after the environment is ready but before any port is bound; an exception thrown by the
	 * callback aborts start.
	 */
	private void initOutter(){
		//初始化 - 用户自定义回调函数
		if(initialRunnable!=null){
			long before = System.currentTimeMillis();
			initialRunnable.run();
			System.err.println("----->initialRunnable  ["+(System.currentTimeMillis()-before)+"MS]");
		}
	}
	
	private void initHttpServer() throws Exception{
		int port = config.getListen_port();
		try {
			// pageDispatcher.init runs only when HTTP is on.
			if(port>0){//开启http
				
				long beginBind = System.currentTimeMillis();
				
				//页面dispatch对象实例化
				pageDispatcher.init();
				
				ServerBootstrap serverBootstrap = new ServerBootstrap(serverSocketChannelFactory);
				serverBootstrap.setPipelineFactory(httpServerPipelineFactory.rebuildPipeline());
				
				//检查端口占用情况
				NetUtil.checkSocketPortBind(port);
				
				//绑定端口
				bindAndBootstrapOptions(port,serverBootstrap);
				
				System.err.println("----->bindHttpPort   ["+ port +"]  ["+(System.currentTimeMillis()-beginBind)+"MS]");
				System.err.println("HTTP服务器启动完毕.(port["+port+"])");
			}
			
		} catch (Exception e) {
			// The failure is reported with its port and rethrown, which makes start exit the
			// process with -1.
			System.err.println("HTTP服务器启动失败.(port["+port+"]) ERROR:"+e.getMessage());
			throw e;
		}
		
	}
	
	private void initSOAServer() throws Exception{
		int soaPort = config.getListen_soa_port();
		try {
			// The SOA dispatcher is initialised only when this port is positive.
			if (soaPort>0) {// 开启soa服务
				long beginBind = System.currentTimeMillis();

				// 页面dispatch对象实例化
				soaBasePageDispatcher.init();

				ServerBootstrap serverBootstrap = new ServerBootstrap(serverSocketChannelFactory);
				serverBootstrap.setPipelineFactory(soaServerPipelineFactory.rebuildPipeline());

				// 检查端口占用情况
				NetUtil.checkSocketPortBind(soaPort);

				// 绑定端口
				bindAndBootstrapOptions(soaPort, serverBootstrap);

				System.err.println("----->bindSOAPort   ["
						+ soaPort + "]  ["
						+ (System.currentTimeMillis() - beginBind)
						+ "MS]");
				System.err.println("SOA服务器启动完毕.(port["	+ soaPort + "])");
			}
		} catch (Exception e) {
			System.err.println("SOA服务器启动失败.(port[" + soaPort + "]) ERROR:"
					+ e.getMessage());
			throw e;
		}
	}
	
	private void initGRPCServer() throws Exception{
		int grpcPort = config.getListen_grpc_port();
		try {
			// Only the configured port decides whether gRPC starts; the port is not passed to
			// grpcServerFactory.start here.
			if (grpcPort>0) {// 开启GRPC服务
				long beginBind = System.currentTimeMillis();

				// 启动grpc server
				grpcServerFactory.start();
				
				System.err.println("----->bindGRPCPort   ["
						+ grpcPort + "]  ["
						+ (System.currentTimeMillis() - beginBind)
						+ "MS]");
				System.err.println("GRPC服务器启动完毕.(port["	+ grpcPort + "])");
			}
		} catch (Exception e) {
			System.err.println("GRPC服务器启动失败.(port[" + grpcPort + "]) ERROR:"
					+ e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Options are applied before bind so that accepted channels use the configured connect timeout
	 * and buffer sizes; Netty's bind throws ChannelException if the address cannot be bound.
	 */
	private void bindAndBootstrapOptions(int port,ServerBootstrap serverBootstrap){
		if(port>0){
			NioSocketBootstrapFactory.setBootstrapOptions(
					serverBootstrap,
					config.getConnectTimeoutMillis(),
					config.getReceiveBufferSize(),
					config.getSendBufferSize());

			// Bind and start to accept incoming connections.
			serverBootstrap.bind(new InetSocketAddress(port));
		}
	}
	
	/**
	 * Matches when the lowercased first argument contains any given word; null or empty args never
	 * match. For example "Shutdown-Now" becomes "shutdown-now", which contains "shutdown" and
	 * matches, while "restart" contains neither "stop" nor "shutdown".
	 */
	private static boolean isArgWhat(String[] args,String... what){
		
		if(args == null){
			return false;
		}
		
		if(args.length == 0){
			return false;
		}


		String arg = args[0].toLowerCase();
		for(String w:what){
			if(arg.indexOf(w)>=0){
				return true;
			}
		}
		
		return false;
	}
}
