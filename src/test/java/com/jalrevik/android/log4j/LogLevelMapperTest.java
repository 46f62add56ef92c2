/*
 * Tests the static helpers of LogLevelMapper: names for the LogService levels, conversion of log4j
 * and java.util.logging level values to LogService levels, and the text built from a
 * java.util.logging record or from the caller's stack frame.
 */
package com.jalrevik.android.log4j;

import static org.junit.Assert.assertEquals;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;
import org.osgi.service.log.LogService;

public class LogLevelMapperTest {

	@Test
	public void levelNames() {
		// 0 and 5 lie outside the LogService levels 1 to 4
		String[] names = {null, "LOG_ERROR", "LOG_WARNING", "LOG_INFO", "LOG_DEBUG", null};
		for (int level = 0; level < names.length; level++) {
			assertEquals(names[level], LogLevelMapper.getLogLevelString(level));
		}
	}

	@Test
	public void log4jLevelsWithoutAForwardedCase() {
		// TRACE goes to debug, while ALL, which no specific case covers, falls back to info.
		assertEquals(LogService.LOG_DEBUG, LogLevelMapper.convertLog4jLevel(org.apache.log4j.Level.TRACE_INT));
		assertEquals(LogService.LOG_INFO, LogLevelMapper.convertLog4jLevel(org.apache.log4j.Level.ALL_INT));
	}

	@Test
	public void javaLoggingRecords() {
		Level[] levels = {Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST};
		int[] expected = {LogService.LOG_ERROR, LogService.LOG_WARNING, LogService.LOG_INFO, LogService.LOG_DEBUG,
				LogService.LOG_DEBUG, LogService.LOG_DEBUG, LogService.LOG_DEBUG};
		for (int i = 0; i < levels.length; i++) {
			assertEquals(levels[i].getName(), expected[i], LogLevelMapper.convertJavaLoggingLevel(levels[i].intValue()));
		}
		// 850 lies between INFO (800) and WARNING (900), and the test expects it to map to info.
		assertEquals(LogService.LOG_INFO, LogLevelMapper.convertJavaLoggingLevel(850));

		LogRecord record = new LogRecord(Level.INFO, "text");
		record.setThreadID(7);
		record.setSourceClassName("a.B");
		record.setSourceMethodName("m");
		// A LogRecord carries no line number, so it shows as "unknown", and the thread ID 7 takes
		// the bracket place of a thread name.
		assertEquals("[7] a.B.m:unknown text", LogLevelMapper.formatJavaLoggingEventString(record));
	}

	@Test
	public void callerLocation() {
		// Both calls share one line, so the line number taken here equals the one the mapper finds
		// for its caller.
		String text = LogLevelMapper.formatOSGiEventString("text"); int line = new Throwable().getStackTrace()[0].getLineNumber();
		assertEquals("[" + Thread.currentThread().getName() + "] " + getClass().getName() + ".callerLocation:" + line + " text", text);
	}
}
