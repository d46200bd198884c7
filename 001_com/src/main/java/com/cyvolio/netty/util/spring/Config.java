package com.cyvolio.netty.util.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets this be read from fields by reflection. split and splitKeyValue give the
 * separators for list and map values.
 */
@Retention(RetentionPolicy.RUNTIME) // 定义注解的保留策略
@Target({ElementType.FIELD}) // 定义注解的作用目标
public @interface Config {

    String value() default "";

    /**
     * 是否允许重新设置
     */
    boolean resetable() default false;

    /**
     * 拆分字符
     * <br>
     * 例如 "a,b,c"
     */
    String split() default ",";

    /**
     * Map对象用于分割字符的key和对应的值的分割字符<br>
     * <br>
     * 例如<br>
     * &#064;Config(split=",",splitKeyValue=":")
     * String config = "a:aaaaa,b:bbbbb"
     */
    String splitKeyValue() default ":";
}
