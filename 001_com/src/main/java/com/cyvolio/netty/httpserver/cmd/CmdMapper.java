/*
 * Kept at runtime so AbstractPageDispatcher.init can find it by reflection; every path listed maps
 * to the same method.
 */
package com.cyvolio.netty.httpserver.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * HTTP命令路径映射，方法参数为(XLHttpRequest, XLHttpResponse)
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CmdMapper {
	String[] value();
}
