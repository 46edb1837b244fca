/*
 * Form-text section telling the user that the profile was installed in a way that cannot
 * collaborate online, with a link to the Software tab. Clicking a link finds the tab whose title
 * equals the link's href. If that tab's control has no children yet, its contents are built first,
 * and then the tab is selected. getMessage supplies the markup shown by the base class, and
 * initializeSection sets the title and icon.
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

public class LineupCollaborationSectionPart extends FormTextSectionPart {

	private CTabFolder tabFolder;

	public LineupCollaborationSectionPart(Composite container,
			FormToolkit toolkit, CTabFolder tabFolder) {
		super(container, toolkit);
		this.tabFolder = tabFolder;
	}

	@Override
	public void createContents(FormToolkit toolkit) {
		super.createContents(toolkit);

		/*
		 * Hook up the hyperlink listener so that a link switches to the tab
		 * named by its href
		 */
		formText.addHyperlinkListener( new HyperlinkAdapter() {
			
			@Override
			public void linkActivated(HyperlinkEvent e) {
				final String tabTitle = (String)e.getHref();
				// The tab switch is posted with asyncExec, so it runs after the hyperlink event
				// has been handled. Display.getCurrent is non-null only on the UI thread, which
				// delivers this event.
				Display.getCurrent().asyncExec( new Runnable() {
					
					@Override
					public void run() {
						CTabItem[] items = tabFolder.getItems();
						for( CTabItem item : items ) {
							// Tabs are matched by exact text: the href Software selects the tab
							// titled Software, and a case difference does not match.
							if( item.getText().equals(tabTitle) ) {
								//update the composite of that widget
								Composite parent = (Composite)item.getControl();
								// An empty tab control means its contents were never built. The
								// item's data must then be the ClientBlueprintTabFormPart that
								// builds them. After building, the tab is laid out and the managed
								// form is refreshed; later clicks skip this step.
								if( parent.getChildren().length == 0 ) {
									ClientBlueprintTabFormPart part = (ClientBlueprintTabFormPart)item.getData();
									part.createContents( parent );
									parent.layout(true);
									getManagedForm().refresh();
								}
								
								tabFolder.setSelection(item);
								return;
							}
						}
						
						// Reached only when no tab title equals the href; the warning goes to the
						// WhatNextSectionPart logger.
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
		message.append("This profile was installed using a .oneinstall file or a direct installer that does not allow online collaboration.</p>");
		message.append("<p>To use online collaboration via the Pulse server, you should use an installation either from the Pulse Explorer or using an installer for the product being used that enables team collaboration.</p>");
		message.append("<p>You can still tailor your configuration by adding additional ");
		// The href value is the tab title that the hyperlink listener looks up.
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
