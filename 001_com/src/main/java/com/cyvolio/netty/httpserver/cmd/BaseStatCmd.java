package com.cyvolio.netty.httpserver.cmd;

import com.cyvolio.netty.httpserver.component.XLHttpRequest;
import com.cyvolio.netty.httpserver.component.XLHttpResponse;

/**
 * 管理页面基类
 *
 */
public abstract class BaseStatCmd extends BaseCmd {

	/**
	 * Plain text, not cached; the page may set its own type afterwards.
	 */
	protected void init(XLHttpRequest request, XLHttpResponse response) {
		response.setInnerContentType(XLHttpResponse.ContentType.plain);
		response.setHeader("Cache-Control", "no-cache");
	}

	public abstract Object process(XLHttpRequest request, XLHttpResponse response) throws Exception;
}
