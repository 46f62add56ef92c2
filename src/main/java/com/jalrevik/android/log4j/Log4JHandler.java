/*
 * Forwards log4j events to whichever OSGi LogService is currently registered, and falls back to
 * standard error when none is. The constructor opens a service tracker, sets the root and
 * com.jalrevik logger levels, sets a pattern layout and attaches itself to the root logger, so
 * events reach append. Each event's level is converted and its text built by LogLevelMapper. close
 * detaches from the root logger and closes the tracker, undoing the constructor.
 */
package com.jalrevik.android.log4j;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

public class Log4JHandler extends AppenderSkeleton {

	static final String log4jPattern = "%d{ISO8601} [%t] %C{1}.%M:%L %-5p %m%n";
	
	ServiceTracker tracker;
	
	public Log4JHandler(BundleContext context) {
		// With a null customizer the tracker just holds the registered LogService, and getService
		// in append returns null while none is registered.
		tracker = new ServiceTracker(context, LogService.class.getName(), null);
		tracker.open();
		
		Logger log4jRootLogger = Logger.getRootLogger();
	    // Only com.jalrevik loggers pass INFO; everything else must be ERROR or worse to reach this
	    // appender.
	    log4jRootLogger.setLevel(Level.ERROR);
	    
	    Logger log4jJalrevikLogger = Logger.getLogger("com.jalrevik");
        log4jJalrevikLogger.setLevel(Level.INFO);
	    
	    setLayout(new PatternLayout(log4jPattern));
	    
	    log4jRootLogger.addAppender(this);
	}

	@Override
	protected void append(LoggingEvent event) {
		LogService log = (LogService)tracker.getService();
		if (log != null) {
			Throwable t = null;
			ThrowableInformation ti = event.getThrowableInformation();
			if (ti != null) {
				t = ti.getThrowable();
			}
			
			LocationInfo li = event.getLocationInformation();
			
			String className = li.getClassName();
			
			// For example, DEBUG becomes LOG_DEBUG (4), which is above LOG_INFO (3), so the UPnP
			// check below drops it.
			int osgiLogLevel = LogLevelMapper.convertLog4jLevel(event.getLevel().toInt());
			
			if (className.startsWith("com.jalrevik.upnp") && osgiLogLevel > LogService.LOG_INFO) {
				// skip debug messages from the UPnP packages
				return;
			}
			
			log.log(osgiLogLevel, LogLevelMapper.formatLog4JEventString(event), t);
		} else {
			System.err.println("[No OSGi logger present] " + LogLevelMapper.formatLog4JEventString(event));
		}
	}

	@Override
	public void close() {
		Logger.getRootLogger().removeAppender(this);
		tracker.close();
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
	
}
