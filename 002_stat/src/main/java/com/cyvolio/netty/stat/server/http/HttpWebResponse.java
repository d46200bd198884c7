package com.cyvolio.netty.stat.server.http;

import com.cyvolio.netty.stat.util.net.HttpCookie;

import java.util.List;

/**
 * Plain holder for a status code, raw body bytes and cookies. Setters keep the references they are
 * given, and the fields stay null or zero until set.
 */
public class HttpWebResponse {
	
	/**
	 * http回应状态吗
	 */
	private int processCode;
	
	/**
	 * http回应报文
	 */
	private byte[] message;
	
	/**
	 * cookie
	 */
	private List<HttpCookie> cookie;
	
	/**
	 * @return the processCode
	 */
	public int getProcessCode() {
		return processCode;
	}
	
	/**
	 * @param processCode the processCode to set
	 */
	public void setProcessCode(int processCode) {
		this.processCode = processCode;
	}
	
	/**
	 * @return the message
	 */
	public byte[] getMessage() {
		return message;
	}
	
	/**
	 * @param message the message to set
	 */
	public void setMessage(byte[] message) {
		this.message = message;
	}

	/**
	 * @return the cookie
	 */
	public List<HttpCookie> getCookie() {
		return cookie;
	}

	/**
	 * @param cookie the cookie to set
	 */
	public void setCookie(List<HttpCookie> cookie) {
		this.cookie = cookie;
	}
	
	
}
