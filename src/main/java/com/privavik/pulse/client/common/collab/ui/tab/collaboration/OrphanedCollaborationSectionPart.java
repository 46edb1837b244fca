/*
 * Form-text section explaining that a profile is no longer managed by Pulse and listing the usual
 * reasons, with a link to the Software tab. The hyperlink listener posts a UI-thread task that
 * finds the tab whose title equals the link's href. On first use, while that tab's control is
 * still empty, the task builds its contents and refreshes the managed form, then selects the tab.
 * getMessage provides the form markup, and initializeSection the title and icon.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.overview.WhatNextSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.FormTextSectionPart;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class OrphanedCollaborationSectionPart extends FormTextSectionPart {

	private CTabFolder tabFolder;

	public OrphanedCollaborationSectionPart(Composite container,
			FormToolkit toolkit, CTabFolder tabFolder) {
		super(container, toolkit);
		this.tabFolder = tabFolder;
	}

	@Override
	public void createContents(FormToolkit toolkit) {
		super.createContents(toolkit);

		formText.addHyperlinkListener( new HyperlinkAdapter() {
			
			@Override
			public void linkActivated(HyperlinkEvent e) {
				final String tabTitle = (String)e.getHref();
				// Deferred with asyncExec, so the lazy building and the selection happen after the
				// hyperlink event returns. Display.getCurrent is non-null only on the UI thread.
				Display.getCurrent().asyncExec( new Runnable() {
					
					@Override
					public void run() {
						CTabItem[] items = tabFolder.getItems();
						for( CTabItem item : items ) {
							if( item.getText().equals(tabTitle) ) {
								//update the composite of that widget
								Composite parent = (Composite)item.getControl();
								// A child count of 0 means the tab was never built, and a later
								// click skips the building. The item's data is cast to
								// ClientBlueprintTabFormPart, so it must be one.
								if( parent.getChildren().length == 0 ) {
									ClientBlueprintTabFormPart part = (ClientBlueprintTabFormPart)item.getData();
									part.createContents( parent );
									// The tab is laid out after building, so the new widgets get
									// their sizes before the tab is shown.
									parent.layout(true);
									getManagedForm().refresh();
								}
								
								tabFolder.setSelection(item);
								return;
							}
						}
						
						// Logged only when no tab title equals the href.
						Logger.getLogger(WhatNextSectionPart.class.getName()).log(Level.WARNING, "Unable to find tab {0} to activate", tabTitle);
					}
				});
			}
			
		} );
	}

	@Override
	protected String getMessage() {
		StringBuffer message = new StringBuffer();
		
		message.append("<form>");
		message.append("<p>");
		message.append("This profile is no longer managed by Pulse.  This can happen for a few ");
		message.append("reasons including:</p>");
		// The list items sit between the two paragraphs, outside any p element.
		message.append("<li>You lost access to a shared profile</li>");
		message.append("<li>You chose to keep your local changes of a profile rather than replacing with one from the server</li>");
		message.append("<li>A Pulse administrator removed the base profile from the catalog</li>");
		message.append("<p>");
		message.append("You can still tailor your configuration by adding additional ");
		// The listener above matches the href Software against the tab titles.
		message.append("<a href=\"Software\">software</a> to your setup.");
		message.append("</p>");
		message.append("</form>");
		return message.toString();
	}

	@Override
	protected void initializeSection(SizzleSection section) {
		section.setText("Orphaned from Pulse Server");
		section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/gettingstarted.png"));
	}

}
