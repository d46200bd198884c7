package com.cyvolio.netty.stat.util.net;

/**
 * Name and value of one cookie with the attributes WebHandler writes into Set-Cookie; maxAge is in
 * seconds, and comment, path and domain stay null until set.
 */
public class HttpCookie {

	private String name;
	private String value;
	private int version;
	private int maxAge;
	private String comment;
	private String path;
	private String domain;

	public HttpCookie(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public String getComment() {
		return comment;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

}
