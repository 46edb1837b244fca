/*
 * Specializes the general updates-available section for the software tab. It narrows the update
 * groups to two fixed ids, and after the inherited build it retitles the section and sets its
 * image. It also supplies its own help text.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.overview.UpdatesAvailableSectionPart;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AvailableSoftwareUpdatesSectionPart extends
		UpdatesAvailableSectionPart {

	public AvailableSoftwareUpdatesSectionPart(Composite parent,
			FormToolkit toolkit) {
		super(parent, toolkit);
	}

	@Override
	protected Set<String> getApplicableGroupIds(Set<String> groupIds) {
		Set<String> softwareGroupIds = new HashSet<String>();
		softwareGroupIds.add("software.updates");
		softwareGroupIds.add("managed.changes");
		return softwareGroupIds;
	}
	
	@Override
	public void createContents(FormToolkit toolkit) {
		// The superclass must build the section first, because the title and image are set on the
		// section it creates.
		super.createContents(toolkit);
		section.setText("Software Updates Available");
		section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/updates.png"));
	}

	@Override
	protected String getInfoMessage() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("<form><p><b>About Updates Available</b></p><p>");
		buf.append("If this profile is installed, this section will show you what updates are available for the software that this profile have.");
		buf.append("</p><p>Software updates list installed software that have updates, you can update individual software by using the check box</p>");
		buf.append("</form>");
		
		return buf.toString();
	}
	
}
