package com.privavik.pulse.client.common.collab.ui.tests.inside;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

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
		// asyncExec, not syncExec: the workbench runs a syncExec as pending work, and while one
		// runs, the syncExec calls of background jobs would wait for the whole scenario.
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		display.asyncExec(() -> {
			try {
				runInUi();
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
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

	/** The first control of the given type whose text (as SWT shows it, without mnemonics) matches. */
	public static <T extends Control> T find(Control root, Class<T> type, String text) {
		return find(root, type, c -> text.equals(textOf(c)));
	}

	private static String textOf(Control c) {
		try {
			Object t = c.getClass().getMethod("getText").invoke(c); //$NON-NLS-1$
			return t == null ? null : t.toString().replace("&", ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/** The plain text that a FormText shows. */
	public static String text(org.eclipse.ui.forms.widgets.FormText formText) {
		try {
			java.lang.reflect.Field model = formText.getClass().getDeclaredField("model"); //$NON-NLS-1$
			model.setAccessible(true);
			Object m = model.get(formText);
			java.lang.reflect.Method accessible = m.getClass().getDeclaredMethod("getAccessibleText"); //$NON-NLS-1$
			accessible.setAccessible(true);
			return (String) accessible.invoke(m);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends a selection event, as a click does. */
	public static void click(Control control) {
		control.notifyListeners(SWT.Selection, new Event());
	}

	public static void press(Shell shell, String buttonText) {
		Button button = find(shell, Button.class, buttonText);
		if (button == null)
			throw new AssertionError("no button " + buttonText + " in " + shell.getText());
		click(button);
	}

	/** The workbench window's shell. */
	public static Shell window() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/** Chooses a menu bar item by its path, e.g. "File", "Log In...". It returns when the item's action does. */
	public static void menu(String... path) {
		Menu menu = window().getMenuBar();
		for (int i = 0; i < path.length; i++) {
			MenuItem found = null;
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem item : menu.getItems())
				if (path[i].equals(item.getText().replace("&", "").split("\t")[0])) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					found = item;
			if (found == null)
				throw new AssertionError("no menu item " + path[i]);
			if (i == path.length - 1)
				found.notifyListeners(SWT.Selection, new Event());
			else
				menu = found.getMenu();
		}
	}

	/** The action in a tool bar or menu manager, by its text. */
	public static IAction action(IContributionManager manager, String text) {
		for (IContributionItem item : manager.getItems())
			if (item instanceof ActionContributionItem
					&& text.equals(((ActionContributionItem) item).getAction().getText()))
				return ((ActionContributionItem) item).getAction();
		throw new AssertionError("no action " + text);
	}

	/**
	 * Runs fill on the shell with the given title once it opens: call it just before the call that
	 * opens the (modal) shell. A failure inside closes that shell and is rethrown by {@link #check()}.
	 */
	protected void whenShellOpens(String title, Consumer<Shell> fill) {
		whenShellOpens(title, shell -> title.equals(shell.getText()), fill);
	}

	/** {@link #whenShellOpens(String, Consumer)} for the shell that matches, other than the window. */
	protected void whenShellOpens(String title, Predicate<Shell> which, Consumer<Shell> fill) {
		Display display = Display.getCurrent();
		long deadline = System.currentTimeMillis() + 30_000;
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell shell : display.getShells())
				if (shell.isVisible() && shell != window() && which.test(shell)) {
					try {
						fill.accept(shell);
					} catch (Throwable t) {
						pending = t;
						shell.close();
					}
					return;
				}
			if (System.currentTimeMillis() < deadline) {
				display.timerExec(100, poll[0]);
			} else {
				// close what is open, so that the blocking call returns and the test fails
				pending = new AssertionError("no shell " + title);
				for (Shell shell : display.getShells())
					if (shell != window())
						shell.close();
			}
		};
		display.timerExec(100, poll[0]);
	}

	private Throwable pending;

	/** Rethrows a failure met inside a shell that {@link #whenShellOpens} filled. */
	protected void check() {
		if (pending != null)
			UiScenario.<RuntimeException>sneakyThrow(pending);
	}

	/** Runs the event loop until the condition holds, failing after 30 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long deadline = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting for " + what);
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> { });
				display.sleep();
			}
		}
	}

	private static boolean windowOpen() {
		boolean[] open = new boolean[1];
		// until the workbench has started, it holds back what background jobs post to the UI thread
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> open[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null
				&& !PlatformUI.getWorkbench().isStarting());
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
