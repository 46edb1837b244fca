/*
 * Supplies the list text and icon for the recent-sites viewer: a loading message for the content
 * provider's placeholder, the name and an update-site image for each site reference, and the
 * default label otherwise.
 */
package com.privavik.pulse.client.common.collab.ui.dialogs;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.launcher.model.UpdateSiteReference;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class RecentSitesLabelProvider extends LabelProvider {
    private final LazyBlueprint blueprint;

    public RecentSitesLabelProvider(LazyBlueprint blueprint) {
	this.blueprint = blueprint;
    }

    public String getText(Object element) {
	if (element == RecentSitesContentProvider.PROCESSING_ELEMENT)
	    return "Accessing update site library...";
	if (element instanceof UpdateSiteReference) {
	    return ((UpdateSiteReference) element).getName();
	}
	return super.getText(element);
    }

    public Image getImage(Object element) {
	if (element instanceof UpdateSiteReference) {
	    // The image is looked up in the blueprint's property scope, so the blueprint must be
	    // non-null whenever site references are shown.
	    return CommonCollabUIActivator.getImage(blueprint.getPropertyScope(),
		    "com.privavik.pulse.explorer.image.update.site");
	}
	return super.getImage(element);
    }

}
