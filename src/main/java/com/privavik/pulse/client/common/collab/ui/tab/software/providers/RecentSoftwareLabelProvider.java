/*
 * Gives catalog software entries a 16x16 icon and their title, adding "(w/related)" when the
 * software has optional software. Any other element gets LabelProvider's default image and text.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.common.ui.ImageServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.text.MessageFormat;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class RecentSoftwareLabelProvider extends LabelProvider {

	@Override
	public Image getImage(Object element) {
		if( element instanceof ClientCatalogSoftware ) {
			ClientCatalogSoftware software = (ClientCatalogSoftware) element;
			// Image bytes are scaled to 16x16; null or empty bytes fall back to the shared
			// installable-unit image.
			if( software.getImage() != null && software.getImage().length > 0) {
				return ImageServices.createScaled( software.getImage(), 16, 16 );
			} else {
				return CommonCollabUIActivator.getImage( 
						new SystemOverrideScope(),
						"com.privavik.pulse.explorer.image.installable.unit" );
			}
		} else {
			return super.getImage(element);
		}
	}
	
	@Override
	public String getText(Object element) {
		if( element instanceof ClientCatalogSoftware ) {
			ClientCatalogSoftware software = (ClientCatalogSoftware) element;
			String text = ensureNotNull( software.getTitle() ) ;
			// For example, the title "Foo" with optional software shows "Foo (w/related)", and a
			// null title shows " (w/related)".
			if( software.hasOptionalSoftware() ) {
				text = MessageFormat.format( "{0} (w/related)", text );
			}
			return text;
		}
		return super.getText(element);
	}

	private String ensureNotNull( String value ) {
		return value == null ? "" : value;
	}		
}
