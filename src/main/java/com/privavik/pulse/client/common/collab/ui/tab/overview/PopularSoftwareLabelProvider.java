/*
 * Formats catalog software wrappers for a two-column JFace table: column 0 shows the title and a
 * 16x16 icon, and column 1 shows the install state label in gray, bold when the state asks for it.
 * The constructor derives a bold font from the control's current font, which this provider owns
 * and frees in dispose. The plain getText and getImage delegate to column 0, so the same provider
 * also serves single-column viewers. An element that is not a LazyBlueprintClientCatalogSoftware
 * gets an empty string and no image.
 */
package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.common.collab.ui.IBlueprintModelProvider;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintClientCatalogSoftware;
import com.privavik.pulse2.common.ui.ImageServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.text.MessageFormat;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class PopularSoftwareLabelProvider extends LabelProvider implements
		ITableLabelProvider, ITableColorProvider, ITableFontProvider {

	private IBlueprintModelProvider provider;
	protected Font boldFont;
	private Color grayForeground;
	
	public PopularSoftwareLabelProvider(Control control, FormToolkit toolkit,
			IBlueprintModelProvider provider) {
		super();
		this.provider = provider;

		// Only the first FontData entry is used; its name, height and style with SWT.BOLD added
		// form the bold font, so a 9-point normal font becomes a 9-point bold one.
		FontData[] fontData = control.getFont().getFontData();
		boldFont = new Font(control.getDisplay(), fontData[0].getName(),
				fontData[0].getHeight(), fontData[0].getStyle() | SWT.BOLD);
		this.grayForeground = PulseToolkit.getDefault().getLabelForeground();

	}

	@Override
	public Image getImage(Object element) {
		return getColumnImage(element, 0);
	}

	public Image getColumnImage(Object element, int columnIndex) {
		if(columnIndex != 0 || !(element instanceof LazyBlueprintClientCatalogSoftware))
			return null;
		LazyBlueprintClientCatalogSoftware nextConnectorLazy = (LazyBlueprintClientCatalogSoftware) element;
		
		// Non-empty image bytes are scaled to 16x16; a null or zero-length array falls back to the
		// shared installable-unit image.
		if(nextConnectorLazy.getImage() != null && nextConnectorLazy.getImage().length > 0) {
			return ImageServices.createScaled(nextConnectorLazy
					.getImage(), 16, 16);
		}
		
		return CommonCollabUIActivator.getImage(
				new SystemOverrideScope(), "com.privavik.pulse.explorer.image.installable.unit");
		
	}

	@Override
	public String getText(Object element) {
		return getColumnText(element, 0);
	}

	public String getColumnText(Object element, int columnIndex) {
		if (columnIndex == 0 && element instanceof LazyBlueprintClientCatalogSoftware) {
			LazyBlueprintClientCatalogSoftware catalogSoftware = (LazyBlueprintClientCatalogSoftware) element;
			String title = ensureNotNull(catalogSoftware.getTitle());
			if(catalogSoftware.hasOptionalSoftware()) {
				// The title is passed as an argument, not as the pattern, so "Editor" becomes
				// "Editor (w/related)"; a null title has already become an empty string.
				title = MessageFormat.format("{0} (w/related)", title);
			}
			return title;
		} else if(columnIndex == 1 && element instanceof LazyBlueprintClientCatalogSoftware) {
			LazyBlueprintClientCatalogSoftware catalogSoftware = (LazyBlueprintClientCatalogSoftware) element;
			return catalogSoftware.getInstallState().getLabel();
		} 
		return "";
	}

	@Override
	public void dispose() {
		if (boldFont != null) {
			boldFont.dispose();
			// Cleared so a second dispose call does not free the font twice.
			boldFont = null;
		}
	}

	public Font getFont(Object element, int columnIndex) {
		if (columnIndex == 1 && element instanceof LazyBlueprintClientCatalogSoftware) {
			LazyBlueprintClientCatalogSoftware catalogSoftware = (LazyBlueprintClientCatalogSoftware) element;
			// Null tells the viewer to use its default font.
			return (catalogSoftware.getInstallState().isBold() ? boldFont : null);
		}
		return null;
	}

	public Color getForeground(Object element, int columnIndex) {
		// Column 0 keeps the default color; every other column, for any element, uses the gray
		// label color.
		if (columnIndex == 0) {
			return null;
		} else {
			return grayForeground;
		}
	}

	public Color getBackground(Object element, int columnIndex) {
		return null;
	}

	private String ensureNotNull(String value) {
		return value == null ? "" : value;
	}
}
