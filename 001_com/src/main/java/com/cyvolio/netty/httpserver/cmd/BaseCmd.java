package com.cyvolio.netty.httpserver.cmd;

/**
 * HTTP命令基类。Spring bean 中以 @CmdMapper 标注的 (XLHttpRequest, XLHttpResponse) 方法由页面分发器调用。
 *
 */
public abstract class BaseCmd {

}
