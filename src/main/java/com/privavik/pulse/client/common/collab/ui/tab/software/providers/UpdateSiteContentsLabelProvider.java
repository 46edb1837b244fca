/*
 * Labels a tree of update-site contents: blueprint and catalog sites, custom categories,
 * installable units, and plain strings used as status rows. getImage and getText first unwrap a
 * tree wrapper, then a grouped holder, so a group is labelled by whichever unit getAnyItem
 * returns. getFont does no unwrapping, so only site objects placed directly in the tree are drawn
 * bold. The bold font is derived from the control's font when constructed and is freed in dispose.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogPublicSite;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSiteCategory;
import com.privavik.pulse2.common.ui.providers.GroupedInstallableUnitHolder;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

public class UpdateSiteContentsLabelProvider extends LabelProvider
		implements IFontProvider {
	private Font boldFont;

	public UpdateSiteContentsLabelProvider(Control control) {
		FontData fd = control.getFont().getFontData()[0];
		boldFont = new Font(control.getDisplay(), fd.getName(), fd.getHeight(),
				fd.getStyle() | SWT.BOLD);
	}
	
	@Override
	public Image getImage(Object element) {
		// The wrapper is unwrapped first because its model may itself be a grouped holder that
		// needs the next step.
		if (element instanceof LightweightTreeWrapper)
			element = ((LightweightTreeWrapper) element).getModel();
		if (element instanceof GroupedInstallableUnitHolder)
			element = ((GroupedInstallableUnitHolder) element).getAnyItem();
		if (element instanceof IInstallableUnit) {
			IInstallableUnit iu = (IInstallableUnit) element;
			// A unit whose category-type property is "true" gets the category icon and any other
			// unit gets the generic unit icon. Both are looked up with a system-override scope,
			// while the remaining images use the realm scope.
			if ("true".equals(iu.getProperty(org.eclipse.equinox.p2.query.QueryUtil.PROP_TYPE_CATEGORY))) //$NON-NLS-1$
				return CommonCollabUIActivator.getImage(
						new SystemOverrideScope(), "com.privavik.pulse.explorer.image.category");
			else
				return CommonCollabUIActivator.getImage(
						new SystemOverrideScope(), "com.privavik.pulse.explorer.image.installable.unit");
		} else if (element instanceof ClientBlueprintUpdateSite) {
			return CommonCollabUIActivator.getImage(
					CommonCollabUIServices.getInstance().getRealmScope(),
					"com.privavik.pulse.explorer.image.update.site");
		} else if (element instanceof ClientCatalogPublicSite) {
			return CommonCollabUIActivator.getImage(
					CommonCollabUIServices.getInstance().getRealmScope(),
					"com.privavik.pulse.explorer.image.update.site");
		} else if (element instanceof CustomUpdateSiteCategory) {
			return CommonCollabUIActivator.getImage(
					CommonCollabUIServices.getInstance().getRealmScope(),
					"com.privavik.pulse.explorer.image.category");
		} else if (element instanceof String) {
			String str = (String) element;
			// The "Loading..." row gets no icon. Any other string is treated as an error message
			// and gets the error icon.
			if ("Loading...".equals(str)) {
				return null;
			} else {
				return CommonCollabUIActivator.getImage(
						CommonCollabUIServices.getInstance().getRealmScope(),
						"com.privavik.pulse.explorer.image.error");
			}
		} else {
			return super.getImage(element);
		}
	}

	@Override
	public String getText(Object element) {
		if (element instanceof LightweightTreeWrapper)
			element = ((LightweightTreeWrapper) element).getModel();
		if (element instanceof GroupedInstallableUnitHolder)
			element = ((GroupedInstallableUnitHolder) element).getAnyItem();
		if (element instanceof CustomUpdateSiteCategory) {
			return ((CustomUpdateSiteCategory) element).getName();
		} else if (element instanceof ClientBlueprintUpdateSite) {
			return ((ClientBlueprintUpdateSite) element).getAlias();
		} else if (element instanceof ClientCatalogPublicSite) {
			return ((ClientCatalogPublicSite) element).getName();
		} else if (element instanceof IInstallableUnit) {
			IInstallableUnit iu = (IInstallableUnit) element;
			String name = IULicenseAndPropertyHelper.getIUProperty(iu,
					"org.eclipse.equinox.p2.name", PropertyServices.getDefinedLocale());
			// A blank or whitespace-only name also falls back to the id, with the feature-group
			// suffix removed as in the name example above.
			if (name == null || name.trim().length() == 0) {
				name = iu.getId();
				if (name.endsWith(".feature.group")) //$NON-NLS-1$
					name = name.substring(0, name.length() - ".feature.group".length()); //$NON-NLS-1$
			}
			return name;
		} else {
			return super.getText(element);
		}
	}

	@Override
	public void dispose() {
		// The bold font is created in the constructor, so it is released here before the base
		// class disposes.
		boldFont.dispose();
		super.dispose();
	}

	/**
	 * Sites are bold and everything else uses the viewer's default font.
	 */
	public Font getFont(Object element) {
		if (element instanceof ClientBlueprintUpdateSite)
			return boldFont;
		if (element instanceof ClientCatalogPublicSite) {
			return boldFont;
		}
		return null;
	}

}
