/*
 * Routes decoded HTTP requests to annotated command methods and writes the reply. init scans every
 * BaseCmd bean for @CmdMapper paths and swaps in a new path map. messageReceived wraps the
 * request, calls dispatch, and then builds the Netty response from the returned body and from the
 * XLHttpResponse the command filled in. Until init has run the map is empty, so every path answers
 * 404. One instance serves all channels.
 */
package com.cyvolio.netty.httpserver.component;

import com.cyvolio.netty.httpserver.cmd.BaseCmd;
import com.cyvolio.netty.httpserver.cmd.CmdMapper;
import com.cyvolio.netty.httpserver.cmd.annotation.CmdAdmin;
import com.cyvolio.netty.httpserver.exception.IpAuthError;
import com.cyvolio.netty.util.HttpUtil;
import com.cyvolio.netty.util.IPAuthenticator;
import com.cyvolio.netty.util.Log;
import com.cyvolio.netty.util.spring.SpringBootstrap;
import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler.Sharable;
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
import org.slf4j.Logger;

/**
 * HTTP页面分发器：按请求路径找到 @CmdMapper 标注的命令方法并执行。
 * <p>
 * A String result is the body as is, any other result goes out as JSON. @CmdAdmin commands pass
 * the IP white list first (403), an unknown path answers 404 and a failing command 500.
 */
@Sharable
public abstract class AbstractPageDispatcher extends SimpleChannelUpstreamHandler {
	private static final Logger log = Log.getLogger();
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final Gson gson = new Gson();
	/**
	 * Maps each path to {bean, Method}; init replaces the whole map and never edits it in place.
	 */
	private Map<String, Object[]> cmdMap = new HashMap<String, Object[]>();

	/**
	 * Maps every @CmdMapper path of every BaseCmd bean to its bean and method.
	 */
	public void init() {
		Map<String, Object[]> map = new HashMap<String, Object[]>();
		for (BaseCmd cmd : SpringBootstrap.getContext().getBeansOfType(BaseCmd.class).values()) {
			// getMethods sees public methods, inherited ones included; a path declared twice keeps
			// whichever entry is put last.
			for (Method method : cmd.getClass().getMethods()) {
				CmdMapper mapper = method.getAnnotation(CmdMapper.class);
				if (mapper != null) {
					for (String path : mapper.value()) {
						map.put(path, new Object[] { cmd, method });
						log.debug("Netty服务.HTTP命令注册:" + path + " -> " + cmd.getClass().getName() + "." + method.getName());
					}
				}
			}
		}
		cmdMap = map;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		HttpRequest httpRequest = (HttpRequest) e.getMessage();
		// The remote address is cast to InetSocketAddress, so the channel must be an IP socket.
		XLHttpRequest request = new XLHttpRequest(httpRequest, HttpUtil.getIP((InetSocketAddress) e.getChannel().getRemoteAddress()));
		XLHttpResponse response = new XLHttpResponse();

		// dispatch turns command failures into a body and sets the status and type on the response
		// instead of throwing.
		String body = dispatch(request, response);

		HttpResponse httpResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, response.getStatus());
		httpResponse.setContent(ChannelBuffers.copiedBuffer(body, UTF8));
		XLHttpResponse.ContentType contentType = response.getInnerContentType();
		// Falls back to plain when neither the command nor dispatch chose a type, e.g. a String
		// result from a command that never set one.
		httpResponse.headers().set(HttpHeaders.Names.CONTENT_TYPE, (contentType == null ? XLHttpResponse.ContentType.plain : contentType).getValue());
		// Counted in UTF-8 bytes of the copied buffer, not in characters: "你好" gives 6.
		httpResponse.headers().set(HttpHeaders.Names.CONTENT_LENGTH, httpResponse.getContent().readableBytes());
		// Command headers are applied last, so a command can replace the Content-Type or
		// Content-Length set above.
		for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
			httpResponse.headers().set(header.getKey(), header.getValue());
		}

		// Without keep-alive the channel is closed once the write completes; with keep-alive it
		// stays open for the next request.
		boolean keepAlive = HttpHeaders.isKeepAlive(httpRequest);
		ChannelFuture future = e.getChannel().write(httpResponse);
		if (!keepAlive) {
			future.addListener(ChannelFutureListener.CLOSE);
		}
	}

	private String dispatch(XLHttpRequest request, XLHttpResponse response) {
		Object[] cmd = cmdMap.get(request.getPath());
		if (cmd == null) {
			return error(response, HttpResponseStatus.NOT_FOUND);
		}
		Method method = (Method) cmd[1];
		try {
			if (method.isAnnotationPresent(CmdAdmin.class)) {
				IPAuthenticator.auth(request);
			}
			Object result = method.invoke(cmd[0], request, response);
			// null becomes an empty body and a String is the body unchanged; neither case touches
			// the content type.
			if (result == null || result instanceof String) {
				return result == null ? "" : (String) result;
			}
			// A type the command chose, such as html, is kept; json is only the default for object
			// results.
			if (response.getInnerContentType() == null) {
				response.setInnerContentType(XLHttpResponse.ContentType.json);
			}
			return gson.toJson(result);
		} catch (IpAuthError e) {
			log.warn("Netty服务.HTTP请求.IP不在白名单:" + request.getRemoteIp() + " " + request.getPath());
			return error(response, HttpResponseStatus.FORBIDDEN);
		} catch (Exception e) {
			// Reflection wraps the command's own exception in InvocationTargetException, so its
			// cause is logged; errors from invoke itself, such as IllegalAccessException, are
			// logged as they are.
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			log.error("Netty服务.HTTP请求.异常:" + request.getPath(), cause);
			return error(response, HttpResponseStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Body is the status text, e.g. "404 Not Found", and plain replaces any type the command set
	 * before failing.
	 */
	private String error(XLHttpResponse response, HttpResponseStatus status) {
		response.setStatus(status);
		response.setInnerContentType(XLHttpResponse.ContentType.plain);
		return status.toString();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		// Reached for pipeline errors outside dispatch, such as content over the aggregator limit;
		// the channel is closed without a reply.
		log.error("Netty服务.HTTP请求.通道异常", e.getCause());
		e.getChannel().close();
	}
}
