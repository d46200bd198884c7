/*
 * Admin listing of the SOA commands the dispatcher has registered, each described as an RpcOutput.
 * findSOACmd filters by whichever of interface name, async flag and admin flag the argument sets.
 * getSOACmd searches the unfiltered list for a guid.
 */
package com.cyvolio.netty.soaserver.cmd.common;

import com.cyvolio.netty.soaserver.cmd.BaseSOACmd;
import com.cyvolio.netty.soaserver.cmd.CmdSOAMeta;
import com.cyvolio.netty.soaserver.cmd.common.args.SOACmdArg;
import com.cyvolio.netty.soaserver.component.BaseSOAPageDispatcher;
import com.cyvolio.netty.soaserver.component.RpcOutput;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * SOA命令Service管理(Admin)：列出本服务注册的SOA命令
 *
 */
@Service
public class SOACmdService extends BaseSOACmd implements ISOACmdService {

	@Autowired
	private BaseSOAPageDispatcher soaPageDispatcher;

	@Override
	public List<RpcOutput> findSOACmd(SOACmdArg arg) throws Exception {
		List<RpcOutput> list = new ArrayList<RpcOutput>();
		for (CmdSOAMeta meta : soaPageDispatcher.getCmdSOAMetas()) {
			RpcOutput rpcOutput = new RpcOutput();
			// 注册时的接口(方法可继承自父接口，不取getDeclaringClass)
			rpcOutput.setRpcObject(Class.forName(meta.getRpcObjectBase().getInterfaceName(), false, meta.getCmd().getClass().getClassLoader()), meta.getMethod());
			// A null arg, or a null field in it, means no filter on that field; the async flag is
			// compared as text, so Boolean.TRUE matches "true".
			if (arg == null || ((arg.getInterfaceName() == null || arg.getInterfaceName().equals(rpcOutput.getInterfaceName()))
					&& (arg.getIsAsynMethod() == null || arg.getIsAsynMethod().toString().equals(rpcOutput.getIsAsynMethod()))
					&& (arg.getIsAdmin() == null || arg.getIsAdmin().equals(rpcOutput.getIsAdmin())))) {
				list.add(rpcOutput);
			}
		}
		return list;
	}

	@Override
	public RpcOutput getSOACmd(String guid) throws Exception {
		// Rebuilds every RpcOutput on each call and returns null when no guid matches.
		for (RpcOutput rpcOutput : findSOACmd(null)) {
			if (rpcOutput.getGuid().equals(guid)) {
				return rpcOutput;
			}
		}
		return null;
	}
}
