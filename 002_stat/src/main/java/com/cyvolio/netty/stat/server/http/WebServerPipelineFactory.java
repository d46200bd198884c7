package com.cyvolio.netty.stat.server.http;

import com.cyvolio.netty.stat.util.net.HttpAdapter;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

/**
 * Pipeline of each accepted channel: request decoder, chunk aggregator, response encoder, then a
 * WebHandler over the shared adapter.
 */
public class WebServerPipelineFactory implements ChannelPipelineFactory {

    private HttpAdapter adapter;

    public WebServerPipelineFactory(HttpAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast("decoder", new HttpRequestDecoder());
        // Joins a chunked body into one request; a body over 1 MB fails the channel.
        pipeline.addLast("aggregator", new HttpChunkAggregator(1048576));
        pipeline.addLast("encoder", new HttpResponseEncoder());
        pipeline.addLast("handler", new WebHandler(adapter));
        return pipeline;
    }
}
