/*
 * Creates JDK dynamic proxies for a service interface, each backed by an InterfaceProxyBase built
 * from the shared SOAServiceBase and that interface. Every getObject call yields a new proxy and a
 * new handler.
 */
package com.cyvolio.netty.soaserver.client;

import com.cyvolio.netty.soaserver.component.SOAServiceBase;

import java.lang.reflect.Proxy;

/**
 * SOA客户端工厂：为 @CmdSOAInterface 接口生成远程调用代理
 *
 */
public class SOAClientFactory {

	private SOAServiceBase serviceBase;

	public SOAClientFactory(SOAServiceBase serviceBase) {
		this.serviceBase = serviceBase;
	}

	/**
	 * 接口代理，每次方法调用发往服务端
	 * 
	 * @param serviceInterface
	 * @return
	 */
	public Object getObject(Class serviceInterface) {
		// Uses the interface's own class loader; Proxy rejects a class that is not an interface.
		return Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class[] { serviceInterface },
				newInterfaceProxyBase(serviceInterface));
	}

	public InterfaceProxyBase newInterfaceProxyBase(Class serviceInterface) {
		return new InterfaceProxyBase(serviceBase, serviceInterface);
	}
}
