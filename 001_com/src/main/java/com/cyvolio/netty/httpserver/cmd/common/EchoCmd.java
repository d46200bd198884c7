/*
 * Answers requests to /echo with the plain-text body "ok" and no caching, set through
 * BaseStatCmd.init. The method has no @CmdAdmin, so the IP white list is not checked.
 */
package com.cyvolio.netty.httpserver.cmd.common;

import com.cyvolio.netty.httpserver.cmd.BaseStatCmd;
import com.cyvolio.netty.httpserver.cmd.CmdMapper;
import com.cyvolio.netty.httpserver.component.XLHttpRequest;
import com.cyvolio.netty.httpserver.component.XLHttpResponse;

import org.springframework.stereotype.Service;

/**
 * Serves "/echo", the health check that ServiceClient registers with Consul.
 */
@Service
public class EchoCmd extends BaseStatCmd {

	@CmdMapper("/echo")
	@Override
	public Object process(XLHttpRequest request, XLHttpResponse response) throws Exception {
		init(request, response);
		return "ok";
	}
}
