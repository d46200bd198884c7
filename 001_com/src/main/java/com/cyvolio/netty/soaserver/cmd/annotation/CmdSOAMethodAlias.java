/*
 * Annotation kept at run time on a type or a method, carrying one string that is read by
 * reflection.
 */
package com.cyvolio.netty.soaserver.cmd.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SOA命令别名
 * 
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface CmdSOAMethodAlias {
	// Has no default, so each use must supply it.
	String value();
}
