/*
 * Handles each decoded HTTP request on a Netty 3 channel by turning it into an HttpRequsetImp,
 * passing it to the HttpAdapter given at construction, and writing back the HttpResponseImp that
 * the adapter fills as a Netty HttpResponse. messageReceived reads the client IP, headers and
 * body, then calls adapter.service. It then sets the status, body, Content-Type, adapter headers,
 * Server and Connection headers and Set-Cookie lines, in that order. The pipeline ahead of this
 * handler must deliver whole HttpRequest messages, since the message is cast directly.
 * exceptionCaught closes the channel on any error that reaches it.
 */
package com.cyvolio.netty.stat.server.http;

import com.cyvolio.netty.stat.server.http.util.HttpUtils;
import com.cyvolio.netty.stat.util.net.HttpAdapter;
import com.cyvolio.netty.stat.util.net.HttpCookie;
import com.cyvolio.netty.stat.util.net.imp.HttpRequsetImp;
import com.cyvolio.netty.stat.util.net.imp.HttpResponseImp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class WebHandler extends SimpleChannelUpstreamHandler {

    private Logger logger = Logger.getLogger(WebHandler.class);
    
    private HttpAdapter adapter;//请求报文处理类
    public static AtomicLong time = new AtomicLong();
    public static AtomicLong count = new AtomicLong();
    public static AtomicLong idleCount = new AtomicLong();
    
    public WebHandler(HttpAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
         try{
             // 异常简单处理
             e.getCause().printStackTrace();
             Channel ch = e.getChannel();
             ch.close();
         } catch( Exception ex){
             ex.printStackTrace();
             logger.error(ex.getMessage(), ex);
         }
    }
    
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        HttpRequest request = (HttpRequest) e.getMessage();

        /*
         * 判断客户端是否期望100 Continue，是则先发相应的响应
         */
        if (HttpHeaders.is100ContinueExpected(request)) {
            // Written before the adapter runs, so a client waiting on Expect: 100-continue goes on
            // to send its body. The final response follows on the same channel.
            send100Continue(e);
        }
        
        logger.info(request.getUri() + " recevied here!");
        logger.info(e.getChannel().getRemoteAddress() + "->" + request.getUri());

        // 请求的URI，包括?后面 的参数信息
        String requestUrl = request.getUri();
        /* 请求的Ip地址 */
        byte[] ip = null;
        try {
           // If the remote address is not an InetSocketAddress or the lookup throws, the exception
           // is logged and ip stays null. The adapter then receives that null.
           InetSocketAddress sa = ((InetSocketAddress) e.getChannel().getRemoteAddress());
           InetAddress address = sa.getAddress();
           ip = address.getAddress();
           
        } catch( Exception ex ){
            ex.printStackTrace();
            logger.error(ex.getMessage(), ex);
        }
        
        /*
         * 获取请求报文的Http Header
         */
        HashMap<String, String> headers = new HashMap<String, String>();
        // Copied into a HashMap, so a header sent several times keeps only its last value.
        List<Entry<String, String>> mapList = request.getHeaders();
        Iterator<Entry<String, String>> iterator = mapList.iterator();
        while (iterator.hasNext()) {
            Entry<String, String> header = iterator.next();
            String key = header.getKey();
            String value = header.getValue();
            headers.put(key, value);
        }
        
        /*
         * 获取请求报文的Http content长度
         */
        byte[] body = null;
        // An absent Content-Length counts as 0 (Netty 3.9 throws without the default), so such
        // requests reach the adapter with a null body.
        long cl = HttpHeaders.getContentLength(request, 0);
        logger.info("contentLength :" + cl);
        if (cl != 0) {
            int length = 0;
            try {
                // Reads at most the bytes actually present: Content-Length 10 with 6 readable
                // bytes gives a 6-byte body. If getContent throws, length stays 0 and body stays
                // null.
                length = (int) Math.min(cl, request.getContent().readableBytes());
            } catch (Exception ex) {
                ex.printStackTrace();
                logger.error(ex.getMessage(), ex);
            }
            if (length > 0) {
                body = new byte[length];
                logger.info("set content body~");
                request.getContent().readBytes(body);
            }
        }
        /*
         * 获取请求报文的Http 方法
         */
        String method = request.getMethod().getName();
        logger.info("method:" + method);
        // The client ip, the URI with its query string, the headers and the body go into the
        // adapter's request object. The method name is set separately.
        HttpRequsetImp req = new HttpRequsetImp(ip, requestUrl, headers, body);
        req.setMethod(method);

        HttpResponseImp adapterResponse = new HttpResponseImp();
        // The adapter fills adapterResponse. Its message bytes, headers map and cookie list are
        // read below.
        adapter.service(req, adapterResponse);

        boolean keepAlive = HttpHeaders.isKeepAlive(request);
        // The adapter's process code becomes the HTTP status of the response.
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(adapterResponse.getProcessCode()));

        // ChannelBuffers.copiedBuffer copies the adapter's message bytes, so later changes to that
        // array do not reach the response.
        response.setContent(ChannelBuffers.copiedBuffer(adapterResponse.getMessage()));
        response.setHeader("Content-Type", "text/plain; charset=UTF-8");

        // Content-Length is set only for keep-alive. For a closing connection, the end of the body
        // is marked by the close added after the write.
        if (keepAlive) {
            // 根据规范添加Content-Length
            response.setHeader("Content-Length", response.getContent().readableBytes());
        }
        /*
         * 添加请求处理Set响应头，以便返回请求处理的特殊header参数
         */
        HashMap<String, String> map = adapterResponse.getHeaders();
        Set<Entry<String, String>> responseHeaderSet = map.entrySet();
        Iterator<Entry<String, String>> responseHeaderIterator = responseHeaderSet.iterator();
        // Applied with setHeader after Content-Type and Content-Length, so an adapter header of
        // the same name replaces them.
        while (responseHeaderIterator.hasNext()) {
            Entry<String, String> entry = responseHeaderIterator.next();
            response.setHeader(entry.getKey(), entry.getValue());
        }
        // Uses addHeader, so an adapter-supplied Server or Connection header stays and these
        // values are added alongside it.
        setCommonHeader(response, keepAlive);

        // 添加Cookie
        if (!adapterResponse.getCookies().isEmpty()) {
            for (HttpCookie httpCookie : adapterResponse.getCookies()) {
                StringBuilder cookie = new StringBuilder();
                // Cookie名值
                cookie.append(httpCookie.getName()).append('=').append(httpCookie.getValue()).append(';');
                // Cookie版本
                cookie.append("Version").append('=').append(String.valueOf(httpCookie.getVersion())).append(';');
                // Cookie过期时间
                Calendar c = Calendar.getInstance();
                // Expires is the current time plus maxAge seconds, formatted in GMT. A maxAge of
                // 3600 at 12:00 GMT gives 13:00 GMT, and a negative maxAge gives a past date.
                c.add(Calendar.SECOND, httpCookie.getMaxAge());
                String expires = HttpUtils.formatGMTDate(c.getTime());
                cookie.append("Expires").append('=').append(expires).append(';');
                // 其他Cookie属性，如果有值，则设置
                String comment, path, domain;
                if ((comment = httpCookie.getComment()) != null) {
                    cookie.append("Comment").append('=').append(comment).append(';');
                }
                if ((path = httpCookie.getPath()) != null) {
                    cookie.append("Path").append('=').append(path).append(';');
                }
                if ((domain = httpCookie.getDomain()) != null) {
                    cookie.append("Domain").append('=').append(domain).append(';');
                }
                // Each cookie gets its own Set-Cookie header, for example
                // "sid=abc;Version=0;Expires=...;Path=/;". A null Comment, Path or Domain is left
                // out.
                response.addHeader("Set-Cookie", cookie.toString());
            }
        }
        ChannelFuture future = e.getChannel().write(response);
        // Without keep-alive the channel closes once the write completes; otherwise it stays open
        // for the next request.
        if (!keepAlive) {
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    private void setCommonHeader(HttpResponse response, boolean keepAlive) {
        response.addHeader("Server", "StatServer");
        response.addHeader("Connection", keepAlive ? "keep-alive" : "close");
    }

    /**
     * Sends a bare 100 response with no content and does not wait for the write to finish.
     */
    private void send100Continue(MessageEvent e) {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);
        e.getChannel().write(response);
    }
}
