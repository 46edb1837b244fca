package com.privavik.pulse.client.common.collab.ui.updatesitelibrary;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.model.properties.PropertyScope;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Labels of the update-site library's folders and of its placeholder row. Folders that stand for
 * a site get the update-site image of the property scope, other folders the workbench's folder
 * image.
 */
public class UpdateSiteLibraryLabelProvider extends LabelProvider {

	private PropertyScope propertyScope;

	public UpdateSiteLibraryLabelProvider(PropertyScope propertyScope) {
		this.propertyScope = propertyScope;
	}

	@Override
	public String getText(Object element) {
		if (element == UpdateSiteLibraryContentProvider.PROCESSING_ELEMENT)
			return "Accessing update site library...";
		if (element instanceof UpdateSiteLibraryFolder)
			return ((UpdateSiteLibraryFolder) element).getName();
		return super.getText(element);
	}

	/**
	 * Null for anything but a folder.
	 */
	@Override
	public Image getImage(Object element) {
		if (element instanceof UpdateSiteLibraryFolder) {
			if (((UpdateSiteLibraryFolder) element).hasUpdateSite())
				return CommonCollabUIActivator.getImage(propertyScope, "com.privavik.pulse.explorer.image.update.site");
			return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
		}
		return null;
	}

	public void setPropertyScope(PropertyScope propertyScope) {
		this.propertyScope = propertyScope;
	}
}
