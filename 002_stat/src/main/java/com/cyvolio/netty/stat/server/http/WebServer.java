package com.cyvolio.netty.stat.server.http;

import com.cyvolio.netty.stat.server.http.util.HttpServerParamsUtil;
import com.cyvolio.netty.stat.util.net.HttpAdapter;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * Netty 3 HTTP server. Every accepted channel gets a pipeline from WebServerPipelineFactory
 * sharing one adapter.
 */
public class WebServer
{
    private Logger logger = Logger.getLogger(WebServer.class);
    private HttpAdapter adapter;
    private Channel channel;//bind 返回的监听通道

    public WebServer( HttpAdapter adapter ){
        this.adapter = adapter;
    }
    
    /**
     * 启动HTTP服务
     * @param port 监听端口
     */
    public void startup(int port){
        startup(port,0);
    }
    
    /**
     * 启动HTTP服务
     * @param port 监听端口
     * @param threadCount 工作线程
     */
    public void startup(int port,int threadCount){

        try {
            // Any bootstrap or bind failure ends the process with status 1, so the listening log
            // lines appear only after a successful bind.
            start(port,threadCount);
        } catch (Exception e) {
            logger.error("Startup failed.", e);
            System.exit(1);
        }
        logger.info("Listening at " + port);
        logger.warn("HTTP Sever Listening at "+port);
    }
    
    /**
     * 启动HTTP服务
     * @param port
     * @param threadcount
     */
    private void start(int port,int threadcount){
        // Configure the server.
        ServerBootstrap bootstrap = new ServerBootstrap(threadcount > 0
                ? new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool(), threadcount)
                : new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        // Set up the event pipeline factory.
        bootstrap.setPipelineFactory(new WebServerPipelineFactory(adapter));
        // Options without the "child." prefix apply to the listening socket. Those with it apply
        // to each accepted connection.
        bootstrap.setOption("tcpNoDelay", true);
        // A negative value leaves SO_LINGER off, so close returns without waiting for unsent data.
        bootstrap.setOption("soLinger",-1);
        bootstrap.setOption("reuseAddress", true);
        bootstrap.setOption("child.tcpNoDelay", true);
        bootstrap.setOption("child.soLinger",-1);
        bootstrap.setOption("child.reuseAddress", true);
        
        bootstrap.setOption("keepAlive",true);
    	// The config values are strings. A non-numeric entry makes Integer.valueOf throw, which
    	// reaches startup's catch and exits.
    	bootstrap.setOption("connectTimeoutMillis", Integer.valueOf(HttpServerParamsUtil.connectTimeoutMillis));  //客户端连接超时时间
    	bootstrap.setOption("receiveBufferSize", Integer.valueOf( HttpServerParamsUtil.receiveBufferSize) );//读取数据缓冲区大小
    	bootstrap.setOption("sendBufferSize", Integer.valueOf( HttpServerParamsUtil.sendBufferSize) );//写入数据缓冲区大小

    	bootstrap.setOption("child.keepAlive", true);
    	bootstrap.setOption("child.connectTimeoutMillis", Integer.valueOf(HttpServerParamsUtil.connectTimeoutMillis) );
    	bootstrap.setOption("child.receiveBufferSize", Integer.valueOf( HttpServerParamsUtil.receiveBufferSize) );
    	bootstrap.setOption("child.sendBufferSize", Integer.valueOf( HttpServerParamsUtil.sendBufferSize) );
        // Bind and start to accept incoming connections.
        channel = bootstrap.bind(new InetSocketAddress(port));
    }

    /**
     * 关闭HTTP服务: closes the listening channel, then releases the channel factory and its
     * threads, so the port is free when this returns.
     */
    public void shutdown(){
        logger.warn("HTTP Sever stopping at " + channel.getLocalAddress());
        channel.close().awaitUninterruptibly();
        channel.getFactory().releaseExternalResources();
    }
  

}
