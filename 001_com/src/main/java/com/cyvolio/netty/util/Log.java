package com.cyvolio.netty.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * slf4j loggers for the framework's classes.
 */
public class Log {

	/**
	 * Logger named after the class that calls this method.
	 */
	public static Logger getLogger() {
		return LoggerFactory.getLogger(new Throwable().getStackTrace()[1].getClassName());
	}

	public static Logger getLogger(String name) {
		return LoggerFactory.getLogger(name);
	}
}
