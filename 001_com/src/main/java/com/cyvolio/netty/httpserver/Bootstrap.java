/*
 * Starts the application through BootstrapFactory.main and returns its Spring ApplicationContext.
 * The three overloads differ only in which start-up and shutdown callbacks they pass on, and each
 * wraps any Exception from the factory in an IOException, so callers handle one checked type.
 */
package com.cyvolio.netty.httpserver;

import com.cyvolio.netty.BootstrapFactory;

import java.io.IOException;

import org.springframework.context.ApplicationContext;

public class Bootstrap {
	public static ApplicationContext main(String[] args, Runnable initialRunnable, Runnable shutdownRunnable, String... springConfigLocations) throws IOException {
		try {
			return BootstrapFactory.main(args, initialRunnable, shutdownRunnable, springConfigLocations);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public static ApplicationContext main(String[] args, Runnable initialRunnable, String... springConfigLocations) throws IOException {
		try {
			// Passes null as the shutdown callback.
			return BootstrapFactory.main(args, initialRunnable, null, springConfigLocations);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public static ApplicationContext main(String[] args, String... springConfigLocations) throws IOException {
		try {
			// Passes no callbacks, delegating to the factory's two-argument overload.
			return BootstrapFactory.main(args, springConfigLocations);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
