/*
 * Base forms dialog for the argument dialogs that use a form UI. It keeps a set of
 * IArgumentObserver listeners for subclasses to notify and splits an argument line into
 * quote-aware tokens. It centres itself over the active workbench window and takes its shell title
 * from getShellTitle, which subclasses implement.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.FormDialog;

/**
 * This is the base class for the arguments actions that require a form UI.
 *
 */
public abstract class AbstractArgumentFormDialog extends FormDialog implements IArgumentSubject {
	
	
	/**
	 * Observers <code>Set</code> of IArgumentObserver
	 * 
	 * @see IArgumentObserver
	 */
	protected Set<IArgumentObserver> observers;

	/**
	 * Builds the observer set here because addObserver and removeObserver use it without a null
	 * check.
	 */
	public AbstractArgumentFormDialog(Shell parentShell) {
		super(parentShell);
		if (observers == null) {
			observers = new HashSet<IArgumentObserver>();
		}
	}


	/**
	 * Split a string into individual arguments delimited by spaces, adjusting
	 * for the presence of quoted arguments that contain spaces.
	 * 
	 * @param argString
	 *            the string to split.
	 * @return the array of individual arguments
	 */
	protected String[] splitIntoIndividualArgs(String argString)
	{
		List<String> l = new ArrayList<String>();
		boolean inString = false;
		String arg = "";

		// Whitespace ends a token only outside quotes. Single quotes become double quotes and are
		// kept in the token. For example, a 'b c' d yields a, "b c" and d. A missing closing quote
		// keeps everything after it in one token, and a blank input yields an empty array.
		char[] chars = argString.toCharArray();
		for (char c : chars)
		{
			if (inString)
			{
				if (c == '\'')
				{
					c = '"';
				}
				arg += c;
			}
			else
			{
				if (Character.isWhitespace(c))
				{
					if (arg.length() > 0)
					{
						l.add(arg);
					}
					arg = "";
				}
				else
				{
					if (c == '\'')
					{
						c = '"';
					}
					arg += c;
				}
			}
			// Toggling after the append keeps the quote in the token, and a converted single quote
			// toggles just like a double quote.
			if (c == '"')
			{
				inString = !inString;
			}
		}
		if (arg.length() > 0)
		{
			l.add(arg);
		}

		String[] result = new String[l.size()];
		l.toArray(result);
		return result;
	}

	/**
	 * Ignores null, and ignores an observer that is already registered.
	 */
	public void addObserver(IArgumentObserver observer) {
		if (observer != null && !observers.contains(observer)){
			observers.add(observer);
		}
	}

	public void removeObserver(IArgumentObserver observer) {
		if (observer != null){
			observers.remove(observer);
		}
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		org.eclipse.swt.widgets.Shell dialog = this.getShell();
		Rectangle dialogBounds = dialog.getBounds();
		Rectangle windowBounds = CommonCollabUIActivator.getDefault().getWorkbench().
		  getActiveWorkbenchWindow().getShell().getBounds();
		// Places the dialog after super has set its size. For example, window y 50 and height 800
		// with dialog height 300 gives y = 50 + 500 / 2 = 300; a dialog taller than the window
		// gets a y above the window's top.
		dialog.setLocation( windowBounds.x +
		  (windowBounds.width - dialogBounds.width) / 2, windowBounds.y +
		    (windowBounds.height - dialogBounds.height) / 2);
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(getShellTitle());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		shell.setLayoutData(gd);
	}

	/**
	 * Layout offered to subclasses: one column with no margins and 4-pixel spacing, except 2-pixel
	 * vertical spacing on macOS.
	 */
	protected Layout getLayout() {
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 4;
		if (Platform.OS_MACOSX.equals(Platform.getOS())) {
			layout.verticalSpacing = 2;
		}
		return layout;
	}

	

	protected abstract String getShellTitle();

	
}
