/*
 * Translates log4j and java.util.logging levels into OSGi LogService levels and turns log events
 * into one text shape, "[thread] class.method:line message", for events from log4j, from direct
 * callers and from java.util.logging. getLogLevelString maps an OSGi level back to a label through
 * the shared levelMessages table. The other methods are independent static helpers with no state.
 */
package com.jalrevik.android.log4j;

import java.util.logging.LogRecord;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.osgi.service.log.LogService;

public class LogLevelMapper {

	/**
	 * Each index equals the OSGi level value it names (LOG_ERROR is 1 through LOG_DEBUG 4), so the
	 * level is used directly as the index.
	 */
	static final String[] levelMessages = {"UNKNOWN", "LOG_ERROR", "LOG_WARNING", "LOG_INFO", "LOG_DEBUG"};
	
	public static String getLogLevelString(int logLevel) {
		// Only 1 to 4 give a label; for example 3 gives "LOG_INFO", while 0 or 5 give null.
		if (logLevel <= 0 || logLevel >= levelMessages.length) {
			return null;
		}
		return levelMessages[logLevel];
	}
	
	public static int convertLog4jLevel(int log4jLevel) {
	    // Any log4j level not listed below, such as ALL or OFF, keeps this LOG_INFO default.
	    int ret = LogService.LOG_INFO;
	    switch (log4jLevel) {
	        case Level.TRACE_INT:
	        case Level.DEBUG_INT:
	            ret = LogService.LOG_DEBUG;
	            break;
	        case Level.INFO_INT:
	            ret = LogService.LOG_INFO;
	            break;
	        case Level.WARN_INT:
	            ret = LogService.LOG_WARNING;
	            break;
	        case Level.ERROR_INT:
	        case Level.FATAL_INT:
	            ret = LogService.LOG_ERROR;
	            break;
	    }
	    return ret;
	}
	
	public static int convertJavaLoggingLevel(int javaLoggingLevel) {
	    // only exact java.util.logging level values are mapped, everything else becomes LOG_INFO
	    int ret = LogService.LOG_INFO;
	    switch (javaLoggingLevel) {
	        case 700: // CONFIG
	        case 500: // FINE
	        case 400: // FINER
	        case 300: // FINEST
	            ret = LogService.LOG_DEBUG;
	            break;
	        case 900: // WARNING
	            ret = LogService.LOG_WARNING;
	            break;
	        case 1000: // SEVERE
	            ret = LogService.LOG_ERROR;
	            break;
	    }
	    return ret;
	}
	
	/**
	 * Produces e.g. "[main] com.jalrevik.Foo.bar:42 text"; the throwable is not included, it is
	 * passed to LogService separately.
	 */
	public static String formatLog4JEventString(LoggingEvent evt) {
		
		StringBuffer buffer = new StringBuffer();
				
		LocationInfo li = evt.getLocationInformation();
		
		buffer.append('[');
		buffer.append(evt.getThreadName());
		buffer.append(']');
		
		buffer.append(' ');
		buffer.append(li.getClassName());
		buffer.append('.');
		buffer.append(li.getMethodName());
		buffer.append(':');
		buffer.append(li.getLineNumber());
		
		buffer.append(' ');
		buffer.append(evt.getMessage());
		
		return buffer.toString();
	}

	public static String formatOSGiEventString(String message) {
		
		Throwable t = new Throwable();
		// Index 0 is this method's own frame, so index 1 is whoever called formatOSGiEventString;
		// a wrapper calling it would report its own location instead.
		StackTraceElement caller = t.getStackTrace()[1];
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append('[');
		buffer.append(Thread.currentThread().getName());
		buffer.append(']');
		
		buffer.append(' ');
		buffer.append(caller.getClassName());
		buffer.append('.');
		buffer.append(caller.getMethodName());
		buffer.append(':');
		buffer.append(caller.getLineNumber());
		
		buffer.append(' ');
		buffer.append(message);
		
		return buffer.toString();
	}

	public static String formatJavaLoggingEventString(LogRecord evt) {
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append('[');
		// Java logging gives only a numeric thread ID, so unlike the other formatters this prints
		// an ID rather than a thread name.
		buffer.append(evt.getThreadID());
		buffer.append(']');
		
		buffer.append(' ');
		buffer.append(evt.getSourceClassName()); // may be null
		buffer.append('.');
		buffer.append(evt.getSourceMethodName()); // may be null
		buffer.append(':');
		buffer.append("unknown"); // no line number provided with log event by Java logging
		
		buffer.append(' ');
		// LogRecord.getMessage returns the raw text, so any parameter placeholders appear
		// unsubstituted.
		buffer.append(evt.getMessage());
		
		return buffer.toString();
	}	
}
