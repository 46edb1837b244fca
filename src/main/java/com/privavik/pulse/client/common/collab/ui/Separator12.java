/*
 * Adds a menu or toolbar separator: on macOS a disabled, unlabeled action showing a separator
 * image, elsewhere a standard JFace Separator.
 */
package com.privavik.pulse.client.common.collab.ui;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.Separator;

public class Separator12 extends Action {

	public static final void addSeparator(IContributionManager manager) {
		if ("macosx".equals(Platform.getOS()))
			manager.add(new Separator12());
		else
			manager.add(new Separator());
	}
	
	private Separator12() {
		super("");
		setImageDescriptor(CommonCollabUIActivator.getImageDescriptor("/icons/actions16/separator12.png"));
		setEnabled(false);
	}
	
	/**
	 * Intentionally empty: the action is disabled and only shows its image.
	 */
	public void run() {
	}
}
