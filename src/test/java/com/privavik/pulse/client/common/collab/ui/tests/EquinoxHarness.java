package com.privavik.pulse.client.common.collab.ui.tests;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts Equinox in the Surefire JVM with the bundles of target/bundles, the plug-in from
 * target/classes and its test fragment from target/test-classes, and runs the real application
 * on its own thread (which becomes the SWT UI thread).
 */
public final class EquinoxHarness {

	public static final String PLUGIN_ID = "com.privavik.pulse.client.common.collab.ui";

	private static BundleContext context;
	private static Process server;
	private static Thread appThread;
	private static volatile Throwable appFailure;

	private EquinoxHarness() {
	}

	public static synchronized BundleContext start() throws Exception {
		if (context != null)
			return context;
		File bundlesDir = new File(System.getProperty("collab.bundles.dir", "target/bundles"));
		File pluginDir = new File(System.getProperty("collab.plugin.dir", "target/classes"));
		File testsDir = new File(System.getProperty("collab.tests.dir", "target/test-classes"));
		Path work = Files.createTempDirectory(
				Files.createDirectories(Path.of(System.getProperty("collab.work.dir", "target/osgi-test"))), "run");

		startServer(work);

		List<String> entries = new ArrayList<>();
		File[] jars = bundlesDir.listFiles((d, n) -> n.endsWith(".jar"));
		if (jars == null || jars.length == 0)
			throw new IllegalStateException("no bundles in " + bundlesDir + " (run mvn process-test-classes)");
		Arrays.sort(jars);
		for (File jar : jars) {
			String n = jar.getName();
			if (n.startsWith("org.eclipse.osgi-") || n.startsWith("org.eclipse.equinox.launcher-"))
				continue;
			String start = "";
			if (n.startsWith("org.eclipse.equinox.common-") || n.startsWith("org.apache.felix.scr-")
					|| n.startsWith("org.eclipse.equinox.event-"))
				start = "@2:start";
			else if (n.startsWith("org.eclipse.core.runtime-"))
				start = "@start";
			entries.add("reference:file:" + jar.getAbsolutePath() + start);
		}
		entries.add("reference:file:" + pluginDir.getAbsolutePath() + "/");
		entries.add("reference:file:" + testsDir.getAbsolutePath() + "/");

		Map<String, String> p = new HashMap<>();
		p.put("osgi.bundles", String.join(",", entries));
		p.put("osgi.bundles.defaultStartLevel", "4");
		p.put("osgi.configuration.area", work.resolve("configuration").toUri().toString());
		p.put("osgi.instance.area", work.resolve("workspace").toUri().toString());
		p.put("eclipse.application", PLUGIN_ID + ".app");
		p.put("osgi.clean", "true");
		p.put("osgi.noShutdown", "false");
		p.put("osgi.compatibility.bootdelegation", "true");
		p.put("org.osgi.framework.system.packages.extra", "org.junit.jupiter.api;version=\"5.11.4\"");
		EclipseStarter.setInitialProperties(p);

		appThread = new Thread(() -> {
			try {
				EclipseStarter.run(new String[] { "-consoleLog" }, null);
			} catch (Throwable t) {
				appFailure = t;
			}
		}, "eclipse-application");
		appThread.start();

		long deadline = System.currentTimeMillis() + 60_000;
		while ((context = EclipseStarter.getSystemBundleContext()) == null || bundle(PLUGIN_ID) == null
				|| bundle(PLUGIN_ID).getState() != Bundle.ACTIVE) {
			if (appFailure != null || System.currentTimeMillis() > deadline)
				throw new IllegalStateException("Equinox/application did not start", appFailure);
			Thread.sleep(50);
		}
		return context;
	}

	/**
	 * Starts the stand-in server on a free port with its data in the run's folder, and points the
	 * client at it and at its own data folder.
	 */
	private static void startServer(Path work) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File log = work.resolve("standin.log").toFile();
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/server/StandInServer.java", String.valueOf(port), work.resolve("standin").toString())
				.redirectErrorStream(true).redirectOutput(log).start();
		long deadline = System.currentTimeMillis() + 60_000;
		for (;;) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (!server.isAlive() || System.currentTimeMillis() > deadline)
					throw new IllegalStateException("stand-in server did not start, see " + log, e);
				Thread.sleep(100);
			}
		}
		System.setProperty("com.privavik.pulse.server.uri", "http://127.0.0.1:" + port + "/");
		System.setProperty("com.privavik.pulse.client.base.dir", work.resolve("client").toString());
		// read by the scenarios: the server writes the e-mails it sends under its data folder
		System.setProperty("collab.standin.dir", work.resolve("standin").toString());
	}

	public static Bundle bundle(String symbolicName) {
		BundleContext ctx = EclipseStarter.getSystemBundleContext();
		if (ctx == null)
			return null;
		for (Bundle b : ctx.getBundles())
			if (symbolicName.equals(b.getSymbolicName()))
				return b;
		return null;
	}

	/** Loads a scenario (a Runnable in the test fragment) through the plug-in's class loader and runs it. */
	public static void runScenario(Class<?> scenario, Class<?>... thenAfterIdle) throws Exception {
		start();
		Class<?> c = bundle(PLUGIN_ID).loadClass(scenario.getName());
		((Runnable) c.getConstructor().newInstance()).run();
		for (Class<?> next : thenAfterIdle)
			runScenarioAfterIdle(next);
	}

	/**
	 * Leaves the UI thread to its own event loop for a while, so that it runs what background
	 * jobs post to it (a search, a site load, an update check), then runs the next step.
	 */
	public static void runScenarioAfterIdle(Class<?> scenario) throws Exception {
		Thread.sleep(2000);
		runScenario(scenario);
	}

	/** Closes the workbench (the application returns) and waits for the framework to stop. */
	public static synchronized void stop() throws Exception {
		if (context == null)
			return;
		runScenario(com.privavik.pulse.client.common.collab.ui.tests.inside.CloseWorkbench.class);
		appThread.join(30_000);
		context = null;
		server.destroy();
	}
}
