/*
 * Labels the rows of the managed-changes table by handing each diff entry's requirement to a
 * provider chosen by requirement kind. The kinds are software (required software, related software
 * or any required capability), branding and touchpoint data, with an error provider for anything
 * else. Column 2 shows the operation instead, and plain String rows show their text in column 0.
 * blueprintChanged is forwarded only to the software provider.
 */
package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.common.collab.ui.topic.arguments.ArgumentsLabelProvider;
import com.privavik.pulse.client.common.collab.ui.topic.software.SoftwareLabelProvider;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.IBlueprintAwareLabelProvider;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ManagedChangesLabelProvider extends LabelProvider implements ITableLabelProvider, IBlueprintAwareLabelProvider {

	/**
	 * One delegate per requirement kind, created once and reused for every row.
	 */
	private SoftwareLabelProvider softwareRequirementLabelProvider = new SoftwareLabelProvider();
	
	private ErrorLabelProvider errorLabelProvider = new ErrorLabelProvider();
	
	private ArgumentsLabelProvider touchpointLabelProvider = new ArgumentsLabelProvider();
	
	private BrandingLabelProvider brandingLabelProvider = new BrandingLabelProvider();
	
	/**
	 * Only the software delegate receives the new blueprint.
	 */
	public void blueprintChanged(LazyBlueprint blueprint) {
		softwareRequirementLabelProvider.blueprintChanged(blueprint);
	}

	@Override
	public Image getImage(Object element) {
		// Single-column callers get the column-0 image.
		return getColumnImage(element, 0);
	}
	
	public Image getColumnImage(Object element, int columnIndex) {
		if(element instanceof ClientBlueprintDiffEntry) {
			ClientBlueprintDiffEntry diffEntry = (ClientBlueprintDiffEntry)element;
			return getLabelProvider(diffEntry).getColumnImage(diffEntry.getRequirement(), columnIndex);
		}
		return null;
	}

	/**
	 * The checks run in order, so software is tested before branding and touchpoint data, and
	 * anything unmatched gets the error delegate.
	 */
	private ITableLabelProvider getLabelProvider(ClientBlueprintDiffEntry diffEntry) {
		ClientBlueprintRequirement requirement = diffEntry.getRequirement();
		if(isSoftwareRequirement(requirement)) {
			return softwareRequirementLabelProvider;
		} else if(requirement instanceof ClientBlueprintBranding) {
			return brandingLabelProvider;
		} else if(requirement instanceof ClientBlueprintTouchpointData) {
			return touchpointLabelProvider;
		} else {
			return errorLabelProvider;
		}
	}
	
	private boolean isSoftwareRequirement(ClientBlueprintRequirement requirement) {
		if(requirement instanceof ClientBlueprintRequiredSoftware) {
			return true;
		}
		if(requirement instanceof ClientBlueprintRelatedSoftware) {
			return true;
		}
		// Unlike ManagedChangesComparator, this test counts any required capability as software,
		// whatever its namespace.
		if(requirement instanceof ClientBlueprintRequiredCapability) {
			return true;
		}
		return false;
	}

	public String getColumnText(Object element, int columnIndex) {
		// Items that are not diff entries pass through the content provider unmerged; a String
		// among them shows only in column 0.
		if(element instanceof String) {
			if(columnIndex == 0) {
				return (String)element;
			} else {
				return "";
			}
		}
		if(element instanceof ClientBlueprintDiffEntry) {
			ClientBlueprintDiffEntry diffEntry = (ClientBlueprintDiffEntry)element;
			// Column 2 holds the operation. For example, the UPDATE entries built by
			// ManagedChangesContentProvider read "To Update". Any other operation falls through to
			// the delegate.
			if(columnIndex == 2) {
				switch(diffEntry.getOperaton()) {
				case ADDITION: 
					return "To Add";
				case REMOVAL: 
					return "To Remove";
				case UPDATE: 
					return "To Update";
				default: 
					break;
				}
			}
			// Delegates receive the bare requirement, not the diff entry.
			return getLabelProvider(diffEntry).getColumnText(diffEntry.getRequirement(), columnIndex);
		}
		return "";
	}
	
	@Override
	public String getText(Object element) {
		return getColumnText(element, 0);
	}
	
	/**
	 * Fallback for requirements of no known kind: column 0 shows "error: " followed by the
	 * element's toString, and no row has an image.
	 */
	public class ErrorLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if(columnIndex == 0) {
				return "error: " + element;
			} else {
				return "";
			}
		}
		
	}
}
