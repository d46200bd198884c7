/*
 * Builds the Netty channel pipeline for each new SOA connection. While the bootstrap is stopped, a
 * connection gets only a no-op handler. Otherwise newline-framed text is decoded to strings,
 * replies are string-encoded, and requests go to the page dispatcher, with an execution handler
 * placed by configuration so dispatch can leave the I/O thread. init must run before getPipeline
 * so that the executor handler exists.
 */
package com.cyvolio.netty.soaserver;

import com.cyvolio.netty.BootstrapFactory;
import com.cyvolio.netty.httpserver.component.NOPDispatcher;
import com.cyvolio.netty.soaserver.component.BaseSOAPageDispatcher;
import com.cyvolio.netty.util.Log;
import com.cyvolio.netty.util.NettyServerConfig;
import com.cyvolio.netty.util.spring.AfterConfig;

import java.util.NoSuchElementException;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.LineBasedFrameDecoder;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.jboss.netty.handler.codec.string.StringEncoder;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SOAServerPipelineFactory implements ChannelPipelineFactory {
    private static final Logger log = Log.getLogger();
    // 单行请求上限，超出时关闭连接
    private static final int MAX_LINE_LENGTH = 1024 * 1024;

    @Autowired
    private NettyServerConfig config;

    @Autowired
    private BootstrapFactory bootstrap;


    /**
     * Built once in init and shared by every pipeline; it stays null until init runs.
     */
    private ExecutionHandler executionHandler;
    @Autowired
    private NOPDispatcher nopDispatcher;
    @Autowired
    private BaseSOAPageDispatcher pageDispatcher;
    private StringEncoder encoder = new StringEncoder();


    @AfterConfig
    public void init() {
        executionHandler = new ExecutionHandler(config.getPipelineExecutor());
    }


    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();
        log.debug("Netty服务.SOA请求.管道初始化.getPipeline()");
        // Checked per connection, so channels accepted after a stop get only the nop handler and
        // nothing is decoded.
        if (bootstrap.isStop()) {
            pipeline.addLast("nop", this.nopDispatcher);
        } else {
            // A fresh frame decoder is made per pipeline because it buffers partial lines per
            // channel, while the encoder and dispatcher instances are reused across all channels.
            pipeline.addLast("framedecoder", new LineBasedFrameDecoder(MAX_LINE_LENGTH));
            pipeline.addLast("decoder", new StringDecoder());
            pipeline.addLast("encoder", this.encoder);
            pipeline.addLast("pageDispatcher", this.pageDispatcher);
            // Example: with plAddBefore set to pageDispatcher, the executor sits after encoder, so
            // framing and decoding stay on the I/O thread and dispatch runs on the configured
            // executor.
            addExecutor(pipeline, this.config.getPlAddBefore(), this.executionHandler);
        }
        return pipeline;
    }


    /**
     * Places the business executor before the handler named addBefore (first when empty, nowhere
     * when null); the HTTP pipeline places it the same way.
     */
    public static void addExecutor(ChannelPipeline pipeline, String addBefore, ExecutionHandler executionHandler) {
        if (addBefore != null) {
            if (addBefore.isEmpty()) {
                pipeline.addFirst("executor", executionHandler);
            } else {
                try {
                    pipeline.addBefore(addBefore, "executor", executionHandler);
                } catch (NoSuchElementException e) {
                    log.error("config error,config.plAddBefore:{} NOT FOUND,execption:{}", addBefore, e);
                    pipeline.addFirst("executor", executionHandler);
                }
            }
        }
    }


    /**
     * Does no rebuilding; it returns this same factory with its handlers unchanged.
     */
    public SOAServerPipelineFactory rebuildPipeline() {
        return this;
    }
}
