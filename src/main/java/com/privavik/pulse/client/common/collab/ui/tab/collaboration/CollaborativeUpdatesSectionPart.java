/*
 * Variant of the updates-available section for the collaboration tab. It has the same contents but
 * its own title and icon, its own help text, and the software updates group removed from the
 * applicable group IDs.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.overview.UpdatesAvailableSectionPart;

import java.util.Set;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class CollaborativeUpdatesSectionPart extends UpdatesAvailableSectionPart {

	public CollaborativeUpdatesSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);
	}
	
    @Override
	public void createContents(FormToolkit toolkit) {
    	// The superclass builds the section first. The title and image are then replaced, and the
    	// section is laid out again so the new header is sized.
    	super.createContents(toolkit);
    	
    	// customized bits
        section.setText("Collaborative Updates");
        section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/updates2.png"));
        section.layout(true);
	}
    
	@Override
	protected Set<String> getApplicableGroupIds(Set<String> groupIds) {
		// Removes the ID in place from the set returned by the superclass, so that set must be
		// mutable. If the ID is absent, remove does nothing.
		Set<String> standardGroups = super.getApplicableGroupIds(groupIds);
		standardGroups.remove("software.updates");
		return standardGroups;
	}
	
    /**
     * Returned as form-text markup in <form> and <p> tags, for a widget that renders that markup.
     */
    @Override
	protected String getInfoMessage() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<form><p><b>About Updates Available</b></p><p>");
		buffer.append("If this profile is installed, this section will show you what updates are available for the software that this profile have.");
		buffer.append("</p><p>Managed updates means that there are new software to be added or removed, based on your selection or your team. You can accept these changes by using the check box</p>");
		buffer.append("</form>");
		return buffer.toString();
	}
}
