/*
 * Builds a fresh Netty channel pipeline for each accepted HTTP connection. While the bootstrap
 * reports it is stopping, the pipeline holds only the NOP handler, which closes the channel.
 * Otherwise requests are decoded, their chunks are merged into one message of at most 1 MiB, and
 * the shared page dispatcher handles the whole request. The single ExecutionHandler built in init
 * is placed by SOAServerPipelineFactory.addExecutor at the point the config names, so init must
 * run before the first pipeline is built.
 */
package com.cyvolio.netty.httpserver;

import com.cyvolio.netty.BootstrapFactory;
import com.cyvolio.netty.httpserver.component.AbstractPageDispatcher;
import com.cyvolio.netty.httpserver.component.NOPDispatcher;
import com.cyvolio.netty.soaserver.SOAServerPipelineFactory;
import com.cyvolio.netty.util.Log;
import com.cyvolio.netty.util.NettyServerConfig;
import com.cyvolio.netty.util.spring.AfterConfig;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * HTTP pipeline: request decoder, chunk aggregator and response encoder in front of the page
 * dispatcher, with the business executor placed as plAddBefore says.
 */
@Component
public class HttpServerPipelineFactory implements ChannelPipelineFactory {
    private static final Logger log = Log.getLogger();

    /**
     * Largest aggregated body in bytes, 1024 * 1024 = 1,048,576; larger content exceeds the
     * aggregator's limit.
     */
    private static final int MAX_CONTENT_LENGTH = 1024 * 1024;

    @Autowired
    private NettyServerConfig config;

    @Autowired
    private BootstrapFactory bootstrap;

    /**
     * Shared by every pipeline, so all connections feed one executor; it is null until init runs.
     */
    private ExecutionHandler executionHandler;
    @Autowired
    private NOPDispatcher nopDispatcher;
    @Autowired
    private AbstractPageDispatcher pageDispatcher;


    @AfterConfig
    public void init() {
        executionHandler = new ExecutionHandler(config.getPipelineExecutor());
    }


    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();
        log.debug("Netty服务.HTTP请求.管道初始化.getPipeline()");
        if (bootstrap.isStop()) {
            // The same handler instance goes into every pipeline, which its @Sharable marking
            // permits.
            pipeline.addLast("nop", this.nopDispatcher);
        } else {
            pipeline.addLast("decoder", new HttpRequestDecoder());
            // Sits after the decoder so the dispatcher receives one complete HttpRequest with its
            // content, which is what AbstractPageDispatcher casts the message to.
            pipeline.addLast("aggregator", new HttpChunkAggregator(MAX_CONTENT_LENGTH));
            pipeline.addLast("encoder", new HttpResponseEncoder());
            pipeline.addLast("pageDispatcher", this.pageDispatcher);
            SOAServerPipelineFactory.addExecutor(pipeline, this.config.getPlAddBefore(), this.executionHandler);
        }
        return pipeline;
    }


    /**
     * Returns this unchanged; nothing is cached here, because getPipeline builds a new pipeline on
     * each call.
     */
    public HttpServerPipelineFactory rebuildPipeline() {
        return this;
    }
}
