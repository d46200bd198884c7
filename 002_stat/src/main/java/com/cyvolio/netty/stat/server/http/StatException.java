/*
 * Checked exception for the stat server. Each constructor passes its message and/or cause straight
 * to Exception, and the no-argument form leaves both unset.
 */
package com.cyvolio.netty.stat.server.http;

public class StatException extends Exception {

	private static final long serialVersionUID = -4868898204002455385L;

	public StatException() {
	}
	/**
	 * @param message
	 * @param cause
	 */
	public StatException(String message, Throwable cause) {
		super(message, cause);
	}
	/**
	 * @param message
	 */
	public StatException(String message) {
		super(message);
	}
	/**
	 * @param cause
	 */
	public StatException(Throwable cause) {
		super(cause);
	}

}
