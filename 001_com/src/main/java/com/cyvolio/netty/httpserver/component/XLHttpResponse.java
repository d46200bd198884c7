/*
 * Mutable reply settings that a command fills in and AbstractPageDispatcher reads after the
 * command returns; the body is never stored here.
 */
package com.cyvolio.netty.httpserver.component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jboss.netty.handler.codec.http.HttpResponseStatus;

/**
 * What a command sets for its reply: content type, status and extra headers. The body is the
 * command's result.
 */
public class XLHttpResponse {

	public enum ContentType {
		/**
		 * Each value is a complete Content-Type header with the UTF-8 charset, matching the UTF-8
		 * bytes the dispatcher writes.
		 */
		html("text/html; charset=UTF-8"), json("application/json; charset=UTF-8"), plain("text/plain; charset=UTF-8");

		private final String value;

		ContentType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Null means not chosen; the dispatcher then uses json for object results and plain for
	 * everything else.
	 */
	private ContentType innerContentType;
	/**
	 * Stays 200 unless the command or the dispatcher's error path changes it.
	 */
	private HttpResponseStatus status = HttpResponseStatus.OK;
	/**
	 * Insertion-ordered; setting a name again replaces its value, and the dispatcher copies these
	 * headers onto the reply last.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();

	public ContentType getInnerContentType() {
		return innerContentType;
	}

	public void setInnerContentType(ContentType innerContentType) {
		this.innerContentType = innerContentType;
	}

	public HttpResponseStatus getStatus() {
		return status;
	}

	public void setStatus(HttpResponseStatus status) {
		this.status = status;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}
}
