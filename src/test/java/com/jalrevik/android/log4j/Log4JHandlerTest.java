/*
 * Tests the bundle end to end: each test starts a fresh embedded Felix framework, installs the
 * bundle from the build output and checks its effect on the shared log4j hierarchy. A proxy
 * LogService records every log call into entries, and tests choose whether it is registered before
 * or after the bundle starts. The tests check the log4j levels set on start, forwarding by level
 * and logger name, the caller-location text, the fallback to stderr when no LogService exists, and
 * detaching on stop.
 */
package com.jalrevik.android.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogService;

/**
 * Starts the bundle in an embedded Felix that shares log4j and the LogService API with this test.
 */
public class Log4JHandlerTest {

	/**
	 * Each element holds the argument array of one LogService log call: index 0 is the level, 1
	 * the message and 2 the throwable.
	 */
	List<Object[]> entries = new ArrayList<Object[]>();
	Framework framework;
	Bundle bundle;

	@Before
	public void installBundle() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		// Wipes the cache on the framework's first init, so no bundle state from an earlier run
		// survives.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Exports the classpath's log4j and LogService packages through the system bundle, so the
		// bundle and this test use the same classes and the same static log4j hierarchy.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
				"org.apache.log4j;version=1.2.17,org.apache.log4j.spi;version=1.2.17,org.osgi.service.log;version=1.5");
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		// The bundle is only installed here; each test starts it, before or after registering the
		// LogService.
		bundle = framework.getBundleContext().installBundle("reference:" + new File("target/classes").toURI());
	}

	@After
	public void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
		// log4j's configuration is static and outlives the framework, so levels and appenders are
		// cleared before the next test.
		LogManager.resetConfiguration();
	}

	/** Registers a LogService that records the arguments of each log call. */
	void registerLogService() {
		Object log = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {LogService.class},
				(proxy, method, args) -> {
					if (method.getName().equals("log")) {
						entries.add(args);
					}
					return null;
				});
		framework.getBundleContext().registerService(LogService.class.getName(), log, null);
	}

	/** The text the bundle gives an event logged on the caller's line. */
	static String text(String message) {
		// Index 1 is the method that called text, so callers must call it on the same line as
		// their log call.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		return "[" + Thread.currentThread().getName() + "] " + caller.getClassName() + "."
				+ caller.getMethodName() + ":" + caller.getLineNumber() + " " + message;
	}

	@Test
	public void startAttachesToRootAndTracksLogService() throws Exception {
		bundle.start();
		assertEquals(Level.ERROR, Logger.getRootLogger().getLevel());
		assertEquals(Level.INFO, Logger.getLogger("com.jalrevik").getLevel());
		assertEquals("Log4JHandler", Logger.getRootLogger().getAllAppenders().nextElement().getClass().getSimpleName());
		// Registered after start, so the bundle has to pick up a service that appears later.
		registerLogService();
		Logger.getLogger("com.jalrevik.demo").info("hello");
		assertEquals(1, entries.size());
	}

	@Test
	public void forwardsByLevelLoggerAndLocation() throws Exception {
		registerLogService();
		bundle.start();
		Logger jalrevik = Logger.getLogger("com.jalrevik.demo");
		Throwable t = new Exception();
		// text runs on the same line as info so the expected line number matches the logging call.
		jalrevik.info("info", t); String expected = text("info");
		jalrevik.warn("warn");
		jalrevik.error("error");
		jalrevik.fatal("fatal");
		Logger other = Logger.getLogger("org.other");
		// org.other inherits the root's ERROR level, so info and warn are dropped and only error
		// is forwarded.
		other.info("dropped");
		other.warn("dropped");
		other.error("other");
		Logger debug = Logger.getLogger("com.jalrevik.debug");
		debug.setLevel(Level.DEBUG);
		debug.debug("debug");
		LocationInfo upnp = new LocationInfo("Device.java", "com.jalrevik.upnp.Device", "run", "1");
		// callAppenders skips the logger's level check, so the test expects the bundle itself to
		// drop this DEBUG event located in com.jalrevik.upnp while passing the INFO one below.
		debug.callAppenders(new LoggingEvent(null, debug, 0, Level.DEBUG, "dropped", "t", null, null, upnp, null));
		debug.callAppenders(new LoggingEvent(null, debug, 0, Level.INFO, "upnp", "t", null, null, upnp, null));

		assertEquals(expected, entries.get(0)[1]);
		assertSame(t, entries.get(0)[2]);
		String[] levelAndWord = {"3 info", "2 warn", "1 error", "1 fatal", "1 other", "4 debug", "3 upnp"};
		assertEquals(levelAndWord.length, entries.size());
		for (int i = 0; i < levelAndWord.length; i++) {
			String message = (String)entries.get(i)[1];
			// The substring keeps the leading space, so level 3 and " info" join to "3 info".
			assertEquals(levelAndWord[i], entries.get(i)[0] + message.substring(message.lastIndexOf(' ')));
		}
	}

	@Test
	public void withoutLogServiceWritesToStderr() throws Exception {
		bundle.start();
		PrintStream stderr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Autoflush makes the bundle's output land in err before the assertion reads it.
		System.setErr(new PrintStream(err, true));
		Logger.getLogger("com.jalrevik.demo").info("hello"); String expected = text("hello");
		// stderr is put back before asserting, so a failure is still reported on the real stream.
		System.setErr(stderr);
		assertEquals("[No OSGi logger present] " + expected, err.toString().trim());
	}

	@Test
	public void stopDetachesAndClosesTheTracker() throws Exception {
		registerLogService();
		bundle.start();
		bundle.stop();
		assertFalse(Logger.getRootLogger().getAllAppenders().hasMoreElements());
		Logger.getLogger("com.jalrevik.demo").error("after stop");
		// Nothing is recorded, since the service was registered only after start and the appender
		// is gone after stop.
		assertTrue(entries.isEmpty());
	}
}
