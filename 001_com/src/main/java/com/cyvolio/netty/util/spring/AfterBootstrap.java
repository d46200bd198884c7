/*
 * Marker annotation with no elements, kept at runtime so reflection can find it on methods.
 */
package com.cyvolio.netty.util.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME) // 定义注解的保留策略
@Target({ElementType.METHOD}) // 定义注解的作用目标
public @interface AfterBootstrap {
}
