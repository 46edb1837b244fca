/*
 * Labels catalog roots, categories and software in a JFace viewer. Each kind gets a 16x16 image
 * from its stored bytes or a fallback image, plus a null-safe title and its own styling: roots use
 * a bold font and categories a gray foreground. The bold font is created in the constructor from
 * the control's font and released in dispose, so the provider must be disposed once the viewer is
 * done with it.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogCategory;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogRoot;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.common.ui.ImageServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.text.MessageFormat;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class BrowseSoftwareCatalogLabelProvider extends LabelProvider implements
        IFontProvider, IColorProvider {
    private Font boldFont;
    /**
     * Taken from PulseToolkit rather than created here, so dispose leaves it alone.
     */
    private Color grayForeground;

    public BrowseSoftwareCatalogLabelProvider(Control control,
            FormToolkit toolkit) {
        FontData[] fontData = control.getFont().getFontData();
        // Only the first FontData entry is used; its name, height and style, with SWT.BOLD added,
        // define the bold font.
        FontData boldFontData = fontData[0];
        boldFont = new Font(control.getDisplay(), boldFontData.getName(),
                boldFontData.getHeight(), boldFontData.getStyle() | SWT.BOLD);
        grayForeground = PulseToolkit.getDefault().getLabelForeground();
    }

    public Image getImage(Object element) {
        if (element instanceof ClientCatalogRoot) {
            ClientCatalogRoot root = (ClientCatalogRoot) element;
            // A non-empty image byte array is scaled to 16x16; null or zero-length bytes fall back
            // to a shared image looked up by key through the activator.
            if (root.getImage() != null && root.getImage().length > 0) {
                return ImageServices.createScaled(root.getImage(), 16, 16);
            }
            return CommonCollabUIActivator.getImage(new SystemOverrideScope(),
                    "com.privavik.pulse.explorer.image.pulse.logo"); //$NON-NLS-1$
        } else if (element instanceof ClientCatalogCategory) {
            ClientCatalogCategory category = (ClientCatalogCategory) element;
            if (category.getImage() != null && category.getImage().length > 0) {
                return ImageServices.createScaled(category.getImage(), 16, 16);
            }
            return CommonCollabUIActivator.getImage(new SystemOverrideScope(),
                    "com.privavik.pulse.explorer.image.category"); //$NON-NLS-1$
        } else if (element instanceof ClientCatalogSoftware) {
            ClientCatalogSoftware software = (ClientCatalogSoftware) element;
            if (software.getImage() != null && software.getImage().length > 0) {
                return ImageServices.createScaled(software.getImage(), 16, 16);
            }
            return CommonCollabUIActivator.getImage(new SystemOverrideScope(),
                    "com.privavik.pulse.explorer.image.installable.unit"); //$NON-NLS-1$
        }
        // Elements of any other type get LabelProvider's default image.
        return super.getImage(element);
    }

    public String getText(Object element) {
        if (element instanceof ClientCatalogRoot) {
            return ensureNotNull(((ClientCatalogRoot) element).getTitle());
        } else if (element instanceof ClientCatalogCategory) {
            return ensureNotNull(((ClientCatalogCategory) element).getTitle());
        } else if (element instanceof ClientCatalogSoftware) {
            ClientCatalogSoftware software = (ClientCatalogSoftware) element;
            String title = ensureNotNull(software.getTitle());
            // Software that has optional software gets a suffix, so a title Editor becomes Editor
            // (w/related).
            if (software.hasOptionalSoftware()) {
                title = MessageFormat.format(
                        "{0} (w/related)", title);
            }
            return title;

        }
        // Other element types use LabelProvider's default text.
        return super.getText(element);
    }

    public Color getBackground(Object element) {
        return null;
    }

    /**
     * Only categories are grayed; null keeps the viewer's default color for every other element.
     */
    public Color getForeground(Object element) {
        if (element instanceof ClientCatalogCategory) {
            return grayForeground;
        }
        return null;
    }

    public Font getFont(Object element) {
        if (element instanceof ClientCatalogRoot) {
            return boldFont;
        }
        return null;
    }

    @Override
    public void dispose() {
        // The disposed check and the nulling make a second dispose call harmless.
        if (boldFont != null && !boldFont.isDisposed()) {
            boldFont.dispose();
            boldFont = null;
        }
        super.dispose();
    }

    /**
     * Turns a null title into an empty string, so the viewer never receives null text.
     */
    private String ensureNotNull(String text) {
        if (text == null)
            return ""; //$NON-NLS-1$
        return text;
    }
}
