/*
 * Labels required software in a viewer, treating LazyBlueprintRequiredSoftware and
 * ClientCatalogSoftware alike. Each gets a 16x16 image scaled from its image bytes, or a shared
 * installable-unit image when it has none. Its title is shown, with a null title shown as empty
 * text. Any other element gets LabelProvider's defaults.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.common.ui.ImageServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ImpliedSoftwareLabelProvider extends LabelProvider {

    public ImpliedSoftwareLabelProvider() {
    }

    public Image getImage(Object element) {
        // Both branches use the same fallback image key, so the two kinds look alike when they
        // carry no image bytes.
        if (element instanceof LazyBlueprintRequiredSoftware) {
            LazyBlueprintRequiredSoftware software = (LazyBlueprintRequiredSoftware) element;
            // An image array that is null or of zero length counts as no image.
            if (software.getImage() != null && software.getImage().length > 0) {
                return ImageServices.createScaled(software.getImage(), 16, 16);
            }
            return CommonCollabUIActivator.getImage(new SystemOverrideScope(),
                    "com.privavik.pulse.explorer.image.installable.unit"); //$NON-NLS-1$
        } else if (element instanceof ClientCatalogSoftware) {
            ClientCatalogSoftware software = (ClientCatalogSoftware) element;
            if (software.getImage() != null && software.getImage().length > 0) {
                return ImageServices.createScaled(software.getImage(), 16, 16);
            }
            return CommonCollabUIActivator.getImage(new SystemOverrideScope(),
                    "com.privavik.pulse.explorer.image.installable.unit"); //$NON-NLS-1$
        }
        return super.getImage(element);
    }

    public String getText(Object element) {
        if (element instanceof LazyBlueprintRequiredSoftware) {
            return ensureNotNull(((LazyBlueprintRequiredSoftware) element)
                    .getTitle());
        } else if (element instanceof ClientCatalogSoftware) {
            return ensureNotNull(((ClientCatalogSoftware) element).getTitle());
        }
        return super.getText(element);
    }

    /**
     * Keeps getText from returning null when a title is missing.
     */
    private String ensureNotNull(String text) {
        if (text == null)
            return ""; //$NON-NLS-1$
        return text;
    }
}
