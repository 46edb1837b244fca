package com.privavik.pulse.client.common.collab.ui.tests.inside;

import java.util.function.Predicate;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * A test step that runs inside OSGi, on the UI thread, once the workbench window is open.
 * Failures are rethrown to the calling (Surefire) thread.
 */
public abstract class UiScenario implements Runnable {

	protected abstract void runInUi() throws Exception;

	@Override
	public final void run() {
		long deadline = System.currentTimeMillis() + 60_000;
		while (!PlatformUI.isWorkbenchRunning() || !windowOpen()) {
			if (System.currentTimeMillis() > deadline)
				throw new IllegalStateException("workbench window did not open");
			sleep(50);
		}
		Display display = PlatformUI.getWorkbench().getDisplay();
		Throwable[] failure = new Throwable[1];
		display.syncExec(() -> {
			try {
				runInUi();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		if (failure[0] != null)
			UiScenario.<RuntimeException>sneakyThrow(failure[0]);
	}

	/** Depth-first search for a control of the given type that matches. */
	public static <T extends Control> T find(Control root, Class<T> type, Predicate<T> match) {
		if (type.isInstance(root) && match.test(type.cast(root)))
			return type.cast(root);
		if (root instanceof Composite)
			for (Control child : ((Composite) root).getChildren()) {
				T found = find(child, type, match);
				if (found != null)
					return found;
			}
		return null;
	}

	private static boolean windowOpen() {
		boolean[] open = new boolean[1];
		PlatformUI.getWorkbench().getDisplay()
				.syncExec(() -> open[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null);
		return open[0];
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
