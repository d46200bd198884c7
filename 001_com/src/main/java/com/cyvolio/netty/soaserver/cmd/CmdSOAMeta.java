/*
 * Ties a server-side command object to one reflected method, and fills in missing call arguments
 * for that method. The constructor builds an RpcObjectBase from the interface class and the
 * method, and toString returns its name. getMethodArgs reads the parameter types of the stored
 * method and keeps the caller's arguments in order. For each trailing parameter that has no
 * argument, it appends a default: a boxed zero or false for a primitive type, and null for any
 * other type.
 */
package com.cyvolio.netty.soaserver.cmd;

import com.cyvolio.netty.soaserver.component.RpcObjectBase;

import java.lang.reflect.Method;

import org.apache.commons.lang.ArrayUtils;

/**
 * 服务端SOA命令
 * 
 */
public class CmdSOAMeta {
	/**
	 * The command object stored next to the method. getMethodArgs does not read it.
	 */
	private BaseSOACmd cmd;// implement ref
	private Method method;// implement ref
	private RpcObjectBase rpcObjectBase;// calling reference

	/**
	 * rpcObjectBase is built here, only once. The setters below do not rebuild it.
	 */
	public CmdSOAMeta(BaseSOACmd cmd, Method method, Class<?> interfaceClass) {
		this.cmd = cmd;
		this.method = method;

		this.rpcObjectBase = new RpcObjectBase();// 引用RpcObject
		rpcObjectBase.setRpcObject(interfaceClass, method);
	}

	@Override
	public String toString() {
		return rpcObjectBase.getName();
	}

	public BaseSOACmd getCmd() {
		return cmd;
	}

	public void setCmd(BaseSOACmd cmd) {
		this.cmd = cmd;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public RpcObjectBase getRpcObjectBase() {
		return rpcObjectBase;
	}

	public void setRpcObjectBase(RpcObjectBase rpcObjectBase) {
		this.rpcObjectBase = rpcObjectBase;
	}

	/**
	 * 根据方法参数返回，根据方法参数定义来补充默认规则
	 * 
	 * @param args
	 * @return
	 * @throws Exception
	 */
	public Object[] getMethodArgs(Object[] args) throws Exception {
		int argsLength = 0;// 行参个数
		if (args != null) {
			argsLength = args.length;
		}

		int typeLength = 0;// 全部参数（行参+默认）
		Class<?>[] argsType = method.getParameterTypes();
		if (argsType != null) {
			typeLength = argsType.length;
		}

		// Only trailing parameters are filled. For a method (String, int, boolean) called with
		// {"a"}, argsLength is 1 and typeLength is 3, so the result is {"a", 0, false}. If args
		// already has as many entries as there are parameters, or more, the same array is returned
		// unchanged.
		if (argsLength < typeLength) {// 检查参数是否缺省，并添加默认值
			// Without this, ArrayUtils.add on a null array would type the new array by the first
			// default, such as Integer[]. A later Boolean default could then not be stored in it.
			if (args == null) {// 从Object[]开始，数组类型不随首个默认值而定
				args = ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
			for (int i = argsLength; i < typeLength; i++) {
				Class<?> type = argsType[i];

				if (type.isPrimitive()) {// 基础类型
					args = ArrayUtils.add(args, getTypeDefaultValue(type));
				} else {// JAVABEAN
					args = ArrayUtils.add(args, null);
				}
			}
		}

		return args;
	}

	/**
	 * 获取基础类型默认值
	 * 
	 * @param type
	 * @return
	 */
	private Object getTypeDefaultValue(Class<?> type) {
		// Returns the zero value Java gives an unset field of each primitive type, boxed. It
		// returns null for a reference type or a null type.
		Object obj = null;

		if (type == null) {

		} else if (type.isPrimitive()) {
			if (type == byte.class) {
				obj = (byte) 0;
			} else if (type == short.class) {
				obj = (short) 0;
			} else if (type == int.class) {
				obj = 0;
			} else if (type == long.class) {
				obj = (long) 0;
			} else if (type == float.class) {
				obj = (float) 0.0;
			} else if (type == double.class) {
				obj = 0.0;
			} else if (type == char.class) {
				obj = (char) 0;
			} else if (type == boolean.class) {
				obj = false;
			}
		}

		return obj;
	}
}
