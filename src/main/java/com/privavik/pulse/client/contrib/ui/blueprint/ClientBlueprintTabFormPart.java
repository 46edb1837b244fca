package com.privavik.pulse.client.contrib.ui.blueprint;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.AbstractFormPart;

/**
 * The form part of one profile tab. The page keeps it as the data of its CTabItem and builds
 * the content when the tab is first shown, so setFormInput may come before createContents.
 */
public abstract class ClientBlueprintTabFormPart extends AbstractFormPart {

	private CTabItem tab;

	public ClientBlueprintTabFormPart() {
	}

	/** Builds the tab content into the tab item's control. */
	public abstract void createContents(Composite parent);

	/** The tab item that hosts this part; its parent is the page's tab folder. */
	public CTabItem getTab() {
		return tab;
	}

	/** Called by the page when it creates the tab item for this part. */
	public void setTab(CTabItem tab) {
		this.tab = tab;
	}
}
