/*
 * Request side of a remote call: it adds the wrapped arguments, caller details and tracing ids to
 * the call target, and signs the arguments with a shared key. setMethodObjectArgs sets a new token
 * and then computes the signature over it. Any later change of token or arguments makes sign stale
 * until getSign is run again.
 */
package com.cyvolio.netty.soaserver.component;

import java.nio.charset.Charset;
import java.util.UUID;

import org.springframework.util.DigestUtils;

/**
 * RPC调用请求：调用标识、参数及签名
 * 
 */
public class RpcOutput extends RpcObjectBase {
	private DTOBase[] methodArgs;// 参数
	private String sign;// 参数签名
	private String ipAddress;// 调用方IP
	private String appName;// 调用方应用名
	/**
	 * Tracing ids forwarded with the request; this class only stores them.
	 */
	private String rootMessageId;// CAT
	private String messageId;// CAT
	private String childMessageId;// CAT

	/**
	 * 设置参数，生成新令牌及签名
	 * 
	 * @param args
	 * @param signKey
	 */
	public void setMethodObjectArgs(Object[] args, String signKey) {
		// A null args array leaves methodArgs as it was, and null entries stay null.
		if (args != null) {
			this.methodArgs = new DTOBase[args.length];
			for (int i = 0; i < args.length; i++) {
				this.methodArgs[i] = args[i] == null ? null : new DTOBase(args[i]);
			}
		}
		// The token is replaced before signing because it is the first part of the signed text.
		setToken(UUID.randomUUID().toString());
		this.sign = getSign(signKey);
	}

	/**
	 * 按令牌、参数及signKey计算签名
	 * 
	 * @param signKey
	 * @return
	 */
	public String getSign(String signKey) {
		// E.g. token "t", one argument serialized as "1", one null argument and key "k" give the
		// MD5 hex of "t|1|null|k". String.valueOf turns a null token into "null".
		StringBuilder sb = new StringBuilder(String.valueOf(getToken()));
		if (methodArgs != null) {
			for (DTOBase arg : methodArgs) {
				sb.append('|').append(arg == null ? null : arg.getObjStr());
			}
		}
		sb.append('|').append(signKey);
		return DigestUtils.md5DigestAsHex(sb.toString().getBytes(Charset.forName("UTF-8")));
	}

	public DTOBase[] getMethodArgs() {
		return methodArgs;
	}

	public String getSign() {
		return sign;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getRootMessageId() {
		return rootMessageId;
	}

	public void setRootMessageId(String rootMessageId) {
		this.rootMessageId = rootMessageId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getChildMessageId() {
		return childMessageId;
	}

	public void setChildMessageId(String childMessageId) {
		this.childMessageId = childMessageId;
	}
}
