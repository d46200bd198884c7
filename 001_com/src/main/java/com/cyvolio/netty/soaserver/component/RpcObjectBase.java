/*
 * Describes one interface method as a remote call target. setRpcObject reads the method and its
 * annotations once and fills in the full and short names, a name-derived id, the async and admin
 * flags, the retry count and a fresh token. Subclasses such as RpcOutput reuse these fields and
 * replace the token for each call.
 */
package com.cyvolio.netty.soaserver.component;

import com.cyvolio.netty.soaserver.cmd.annotation.CmdSOAAdmin;
import com.cyvolio.netty.soaserver.cmd.annotation.CmdSOAMethodAlias;
import com.cyvolio.netty.soaserver.cmd.annotation.CmdSOAMethodAsyn;
import com.cyvolio.netty.soaserver.cmd.annotation.CmdSOAMethodRetry;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * RPC对象基础：接口方法的调用标识
 * 
 */
public class RpcObjectBase {
	private String interfaceName;// 接口名
	private String methodName;// 方法名
	private String name;// 接口名.方法别名
	private String simpleName;// 接口简名.方法别名
	private String guid;// 由name生成，稳定不变
	/**
	 * Kept as the text "true" or "false", not as a boolean.
	 */
	private String isAsynMethod = Boolean.toString(false);// 是否异步方法
	private Boolean isAdmin = false;// 是否管理命令
	private int retryCount;// 重试次数
	private String token;// 调用令牌

	/**
	 * 根据接口方法及其标注设置调用标识
	 * 
	 * @param interfaceClass
	 * @param method
	 */
	public void setRpcObject(Class<?> interfaceClass, Method method) {
		// An alias, when present, replaces the method name in name, simpleName and guid;
		// methodName always keeps the Java method name.
		CmdSOAMethodAlias alias = method.getAnnotation(CmdSOAMethodAlias.class);
		String methodAlias = alias != null ? alias.value() : method.getName();
		CmdSOAMethodRetry retry = method.getAnnotation(CmdSOAMethodRetry.class);

		this.interfaceName = interfaceClass.getName();
		this.methodName = method.getName();
		this.name = interfaceName + "." + methodAlias;
		this.simpleName = interfaceClass.getSimpleName() + "." + methodAlias;
		// nameUUIDFromBytes gives an MD5-based type 3 UUID. The same interface and alias therefore
		// yield the same guid on every JVM, and changing the alias changes it.
		this.guid = UUID.nameUUIDFromBytes(name.getBytes(Charset.forName("UTF-8"))).toString();
		this.isAsynMethod = Boolean.toString(method.isAnnotationPresent(CmdSOAMethodAsyn.class));
		this.isAdmin = method.isAnnotationPresent(CmdSOAAdmin.class);
		// Without the retry annotation the count is 0.
		this.retryCount = retry != null ? retry.retryCount() : 0;
		// Random, so each call of setRpcObject yields a different token.
		this.token = UUID.randomUUID().toString();
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getName() {
		return name;
	}

	/**
	 * Changes name without recomputing guid, which keeps the value derived from the earlier name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getSimpleName() {
		return simpleName;
	}

	public String getGuid() {
		return guid;
	}

	public String getIsAsynMethod() {
		return isAsynMethod;
	}

	public Boolean getIsAdmin() {
		return isAdmin;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
