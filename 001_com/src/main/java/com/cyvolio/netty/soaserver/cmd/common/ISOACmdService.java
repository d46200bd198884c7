package com.cyvolio.netty.soaserver.cmd.common;

import com.cyvolio.netty.soaserver.cmd.annotation.CmdSOAAdmin;
import com.cyvolio.netty.soaserver.cmd.annotation.CmdSOAInterface;
import com.cyvolio.netty.soaserver.cmd.common.args.SOACmdArg;
import com.cyvolio.netty.soaserver.component.RpcOutput;

import java.util.List;

/**
 * SOA命令Service管理(Admin)
 *
 */
@CmdSOAInterface
public interface ISOACmdService {
	/**
	 * 查询SOA命令列表
	 * 
	 * @param arg
	 * @return
	 */
	@CmdSOAAdmin
	public List<RpcOutput> findSOACmd(SOACmdArg arg) throws Exception;

	/**
	 * 查询SOA命令
	 * 
	 * @param guid
	 * @return
	 */
	@CmdSOAAdmin
	public RpcOutput getSOACmd(String guid) throws Exception;
}
