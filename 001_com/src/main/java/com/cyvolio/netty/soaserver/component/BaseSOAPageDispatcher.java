/*
 * Serves SOA calls on a channel whose inbound message is a String holding one JSON RpcOutput. init
 * indexes every @CmdSOAInterface method of every BaseSOACmd bean by its RpcObjectBase name.
 * messageReceived decodes the request, continues the caller's CAT trace, and then calls invoke,
 * which runs the admin IP check, the signature check and the reflective call. The reply is a
 * ten-digit byte length followed by the JSON RpcInput, and it is skipped for asynchronous methods.
 * Command failures travel back inside the RpcInput instead of being thrown to the channel.
 */
package com.cyvolio.netty.soaserver.component;

import com.cyvolio.netty.soaserver.cmd.BaseSOACmd;
import com.cyvolio.netty.soaserver.cmd.CmdSOAMeta;
import com.cyvolio.netty.soaserver.cmd.annotation.CmdSOAInterface;
import com.cyvolio.netty.soaserver.exception.SOAServerRuntimeException;
import com.cyvolio.netty.util.HttpUtil;
import com.cyvolio.netty.util.IPAuthenticator;
import com.cyvolio.netty.util.Log;
import com.cyvolio.netty.util.NettyServerConfig;
import com.cyvolio.netty.util.spring.SpringBootstrap;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.spi.MessageTree;
import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.ClassUtils;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * SOA请求分发：每行一个RpcOutput(JSON)，执行对应命令，回复10位长度头及RpcInput(JSON)
 * 
 */
@Component
@Sharable
public class BaseSOAPageDispatcher extends SimpleChannelUpstreamHandler {
	private static final Logger log = Log.getLogger();
	private static final Charset UTF8 = Charset.forName("UTF-8");

	@Autowired
	private NettyServerConfig config;

	private final Gson gson = new Gson();
	/**
	 * Insertion-ordered, so getCmdSOAMetas lists commands in registration order; init replaces the
	 * whole map.
	 */
	private Map<String, CmdSOAMeta> cmdSOAMetaMap = new LinkedHashMap<String, CmdSOAMeta>();

	/**
	 * 为每个BaseSOACmd bean所实现的 @CmdSOAInterface 接口的每个方法建立CmdSOAMeta
	 */
	public void init() {
		Map<String, CmdSOAMeta> map = new LinkedHashMap<String, CmdSOAMeta>();
		for (BaseSOACmd cmd : SpringBootstrap.getContext().getBeansOfType(BaseSOACmd.class).values()) {
			// getAllInterfaces also returns interfaces of superclasses and superinterfaces, and
			// getMethods adds methods inherited from parent interfaces; two metas with the same
			// name keep the last.
			for (Object iface : ClassUtils.getAllInterfaces(cmd.getClass())) {
				Class<?> interfaceClass = (Class<?>) iface;
				if (interfaceClass.isAnnotationPresent(CmdSOAInterface.class)) {
					for (Method method : interfaceClass.getMethods()) {
						CmdSOAMeta meta = new CmdSOAMeta(cmd, method, interfaceClass);
						map.put(meta.getRpcObjectBase().getName(), meta);
						log.debug("Netty服务.SOA命令注册:" + meta);
					}
				}
			}
		}
		cmdSOAMetaMap = map;
	}

	public Collection<CmdSOAMeta> getCmdSOAMetas() {
		return cmdSOAMetaMap.values();
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// Malformed JSON throws out of this method before any reply is sent, and the error ends in
		// exceptionCaught, which closes the channel.
		RpcOutput rpcOutput = gson.fromJson((String) e.getMessage(), RpcOutput.class);
		String clientIp = HttpUtil.getIP((InetSocketAddress) e.getChannel().getRemoteAddress());

		RpcInput rpcInput = new RpcInput();
		// Name and token are echoed in the reply whether the call succeeds or fails.
		rpcInput.setName(rpcOutput.getName());
		rpcInput.setToken(rpcOutput.getToken());

		Transaction t = Cat.newTransaction("PigeonService", rpcOutput.getName());
		try {
			t.addData("ClientIp", clientIp);
			Cat.logEvent("PigeonService.client", clientIp);
			Cat.logEvent("PigeonService.app", rpcOutput.getAppName());
			// 沿用调用方的CAT消息ID
			MessageTree tree = Cat.getManager().getThreadLocalMessageTree();
			// Each id is applied only when the caller sent it, so a missing one leaves the tree's
			// own value.
			if (rpcOutput.getChildMessageId() != null) {
				tree.setMessageId(rpcOutput.getChildMessageId());
			}
			if (rpcOutput.getRootMessageId() != null) {
				tree.setRootMessageId(rpcOutput.getRootMessageId());
			}
			if (rpcOutput.getMessageId() != null) {
				tree.setParentMessageId(rpcOutput.getMessageId());
			}

			rpcInput.setRetObj(invoke(rpcOutput, clientIp));
			t.setStatus(Transaction.SUCCESS);
		} catch (Exception ex) {
			// Unwraps the reflection wrapper so the command's own exception is returned; failures
			// such as an unknown name or a bad signature are returned as they are.
			Exception cause = ex instanceof InvocationTargetException && ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
			rpcInput.setException(cause);
			// The status is SUCCESS when RpcInput still reports success after setException,
			// otherwise it is the exception's class name.
			t.setStatus(rpcInput.getIsSuccess() ? Transaction.SUCCESS : cause.getClass().getName());
			log.warn("Netty服务.SOA请求.异常:" + rpcOutput.getName(), cause);
		} finally {
			t.complete();
		}

		// 异步方法调用方不等待返回
		if (!Boolean.toString(true).equals(rpcOutput.getIsAsynMethod())) {
			String body = gson.toJson(rpcInput);
			// The length is the body's UTF-8 byte count, zero-padded to ten digits: a 42-byte body
			// gives "0000000042".
			String head = String.format("%010d", body.getBytes(UTF8).length);
			e.getChannel().write(ChannelBuffers.copiedBuffer(head + body, UTF8));
		}
	}

	private Object invoke(RpcOutput rpcOutput, String clientIp) throws Exception {
		CmdSOAMeta meta = cmdSOAMetaMap.get(rpcOutput.getName());
		if (meta == null) {
			throw new SOAServerRuntimeException("未找到SOA命令:" + rpcOutput.getName());
		}
		// For admin commands the client IP is checked before the signature.
		if (meta.getRpcObjectBase().getIsAdmin()) {
			IPAuthenticator.auth(clientIp);
		}
		// The expected signature is computed from the request with the configured key and compared
		// with the one sent; a null signature from the caller never matches.
		if (!rpcOutput.getSign(config.getSoaSignKey()).equals(rpcOutput.getSign())) {
			throw new SOAServerRuntimeException("SOA签名错误:" + rpcOutput.getName());
		}

		// args stays null when no arguments were sent; each DTOBase is unwrapped to its object,
		// and a null entry stays null before meta.getMethodArgs shapes the array for the call.
		Object[] args = null;
		if (rpcOutput.getMethodArgs() != null) {
			args = new Object[rpcOutput.getMethodArgs().length];
			for (int i = 0; i < args.length; i++) {
				DTOBase arg = rpcOutput.getMethodArgs()[i];
				args[i] = arg == null ? null : arg.getObject();
			}
		}
		return meta.getMethod().invoke(meta.getCmd(), meta.getMethodArgs(args));
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		// Reached for channel-level errors, such as undecodable JSON; the channel is closed and no
		// reply is written.
		log.error("Netty服务.SOA请求.通道异常", e.getCause());
		e.getChannel().close();
	}
}
