/*
 * Bridges log4j to OSGi logging for the bundle's lifetime via one handler.
 */
package com.jalrevik.android.log4j;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	/**
	 * Static so stop can close the instance created by start.
	 */
	static Log4JHandler logHandler;

	@Override
	public void start(BundleContext context) throws Exception {
		logHandler = new Log4JHandler(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		logHandler.close();
	}

}
