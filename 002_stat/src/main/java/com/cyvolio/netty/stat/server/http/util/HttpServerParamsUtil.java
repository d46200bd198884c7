/*
 * Loads server settings from the serverconfig resource bundle into public static strings when the
 * class is first used. Every value stays a string, so callers parse it, as the server bootstrap
 * does with Integer.valueOf for the timeout and buffer sizes. A key missing from the bundle makes
 * getString throw MissingResourceException, which fails the class load during static
 * initialisation.
 */
package com.cyvolio.netty.stat.server.http.util;

import java.util.ResourceBundle;

public class HttpServerParamsUtil {
	
	/**
	 * http服务器端口
	 */
	public static String port;
	
	/**
	 * 工作线程数量
	 */
	public static String threadcount;

	/**
	 * 客户端连接超时时间
	 */
	public static String connectTimeoutMillis;
	
	/**
	 * 读取数据缓冲区大小
	 */
	public static String receiveBufferSize;
	
	/**
	 * 写入数据缓冲区大小
	 */
	public static String sendBufferSize;
	
	/**
	 * 访问保持活动状态
	 */
	public static String keepAliveTimeout;
	
	/**
	 * 连接读空闲
	 */
	public static String readerIdleTimeSeconds;
	
	/**
	 * 连接写空闲
	 */
	public static String writerIdleTimeSeconds;
	
	/**
	 * 连接无任何IO操作空闲时间(s)
	 */
	public static String allIdleTimeSeconds;
	
	/**
	 * 调试开关
	 */
	public static String debugEnable;

    /**
     * 日期分表中默认分表数量
     */
	public static String plAddDefalter;

	/**
	 * Bootstrap 停止服务监听端口
	 */
	public static String shutdownPort;
	static{
		// Runs once at class load, so every field is assigned before any caller can read it.
		init();
	}
	
	private static void init(){
		ResourceBundle resourceBundle = ResourceBundle
				.getBundle("serverconfig");//资源文件
		
		/*
		 * 服务端口
		 */
		port = resourceBundle.getString("port");
		
		/*
		 * 工作线程数量
		 */
		threadcount = resourceBundle.getString("threadcount");

		connectTimeoutMillis = resourceBundle.getString("connectTimeoutMillis");
		
		/*
		 * 设置socket的接收缓冲区大小
		 */
		receiveBufferSize = resourceBundle.getString("receiveBufferSize");

		/*
		 * 设置socket的发送缓冲区大小
		 */
		sendBufferSize = resourceBundle.getString("sendBufferSize");
		
		/*
		 * Keep 到期时间
		 */
		keepAliveTimeout = resourceBundle.getString("keepAliveTimeout");
		
		/*
		 * 连接读空闲
		 */
		readerIdleTimeSeconds = resourceBundle.getString("readerIdleTimeSeconds");
		
		/*
		 * 连接写空闲
		 */
		writerIdleTimeSeconds = resourceBundle.getString("writerIdleTimeSeconds");
		
		/*
		 * 连接无任何IO操作空闲时间(s)
		 */
		allIdleTimeSeconds = resourceBundle.getString("allIdleTimeSeconds");
		
		/*
		 * 调试模块开关
		 */
		debugEnable=resourceBundle.getString("debugEnable");
		
		/*
		 * 日期分表中默认分表数量
		 */
		plAddDefalter = resourceBundle.getString("plAddDefalter");

		/*
		 * Bootstrap 停止服务监听端口
		 */
		shutdownPort = resourceBundle.getString("shutdownPort");
	}
	
	/**
	 * Calls init again, re-reading the bundle and overwriting every field that the static block
	 * already loaded.
	 */
	public static void main(String[] args) {
		init();
	}

}
