/*
 * Labels the update site library tree by sending each element to one of two label providers and by
 * drawing folders that carry an update site in bold. Images come from the library provider first
 * and fall back to the URI provider. Text goes to the library provider only for folders and the
 * processing placeholder.
 */
package com.privavik.pulse.client.common.collab.ui.updatesitelibrary;

import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.properties.PropertyScope;

import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

public class DelegatingUpdateSiteLabelProvider extends LabelProvider implements
		IFontProvider {

	private URIUpdateSiteLabelProvider updateSiteLabelProvider;
	private UpdateSiteLibraryLabelProvider libraryLabelProvider;
	private Font boldFont;

	public DelegatingUpdateSiteLabelProvider(PropertyScope propertyScope,
			Control control) {
		updateSiteLabelProvider = new URIUpdateSiteLabelProvider(propertyScope);
		libraryLabelProvider = new UpdateSiteLibraryLabelProvider(propertyScope);

		// Builds the bold font from the first FontData of the control's current font, keeping its
		// name, height and style and adding bold; this class owns the font and releases it in
		// dispose.
		FontData fd = control.getFont().getFontData()[0];
		boldFont = new Font(control.getDisplay(), fd.getName(), fd.getHeight(),
				fd.getStyle() | SWT.BOLD);
	}

	@Override
	public Image getImage(Object element) {
		// Wrapped tree nodes are unwrapped so that both providers see the model object; getText
		// does not unwrap.
		if (element instanceof LightweightTreeWrapper)
			element = ((LightweightTreeWrapper) element).getModel();

		Image image = libraryLabelProvider.getImage(element);

		if (image != null)
			return image;

		return updateSiteLabelProvider.getImage(element);
	}

	public void dispose() {
		boldFont.dispose();
		super.dispose();
	}

	public Font getFont(Object element) {
		if (element instanceof UpdateSiteLibraryFolder) {
			UpdateSiteLibraryFolder folder = (UpdateSiteLibraryFolder) element;
			if (folder.hasUpdateSite())
				return boldFont;
		}
		return null;
	}

	@Override
	public String getText(Object element) {
		if (element == UpdateSiteLibraryContentProvider.PROCESSING_ELEMENT
				|| element instanceof UpdateSiteLibraryFolder) {
			return libraryLabelProvider.getText(element);
		}
		return updateSiteLabelProvider.getText(element);
	}

	public void setShowIds(boolean showIds) {
		this.updateSiteLabelProvider.setShowIds(showIds);
	}

	public void setPropertyScope(PropertyScope scope) {
		this.libraryLabelProvider.setPropertyScope(scope);
		this.updateSiteLabelProvider.setPropertyScope(scope);
	}

}
