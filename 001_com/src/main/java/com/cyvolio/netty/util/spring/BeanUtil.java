package com.cyvolio.netty.util.spring;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

/**
 * Bean lookups in the context SpringBootstrap loaded; null when there is no context or no such bean.
 */
public class BeanUtil {

	@SuppressWarnings("unchecked")
	public static <T> T getTypedBean(String name) {
		ApplicationContext context = SpringBootstrap.getContext();
		try {
			return context == null ? null : (T) context.getBean(name);
		} catch (BeansException e) {
			return null;
		}
	}

	public static <T> T getTypedBean(Class<T> type) {
		ApplicationContext context = SpringBootstrap.getContext();
		try {
			return context == null ? null : context.getBean(type);
		} catch (BeansException e) {
			return null;
		}
	}
}
