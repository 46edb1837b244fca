package com.privavik.pulse.client.common.collab.ui.updatesitelibrary;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSiteCategory;
import com.privavik.pulse2.common.ui.providers.GroupedInstallableUnitHolder;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.properties.PropertyScope;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of an update site's contents in the library tree: categories, installable units, and the
 * "Loading..." or error text of a site.
 */
public class URIUpdateSiteLabelProvider extends LabelProvider {

	private PropertyScope propertyScope;
	private boolean showIds;

	public URIUpdateSiteLabelProvider(PropertyScope propertyScope) {
		this.propertyScope = propertyScope;
	}

	/**
	 * A unit shows its localized name, else its id without ".feature.group"; with ids shown, the
	 * id follows the name, e.g. "Example Tools (com.example.tools.feature.group)".
	 */
	@Override
	public String getText(Object element) {
		element = unwrap(element);
		if (element instanceof CustomUpdateSiteCategory)
			return ((CustomUpdateSiteCategory) element).getName();
		if (element instanceof IInstallableUnit) {
			IInstallableUnit iu = (IInstallableUnit) element;
			String name = IULicenseAndPropertyHelper.getIUProperty(iu, IInstallableUnit.PROP_NAME,
					PropertyServices.getDefinedLocale());
			if (name == null || name.trim().length() == 0) {
				name = iu.getId();
				if (name.endsWith(".feature.group")) //$NON-NLS-1$
					name = name.substring(0, name.length() - ".feature.group".length()); //$NON-NLS-1$
			}
			if (showIds)
				name = name + " (" + iu.getId() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			return name;
		}
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		element = unwrap(element);
		if (element instanceof CustomUpdateSiteCategory)
			return CommonCollabUIActivator.getImage(propertyScope, "com.privavik.pulse.explorer.image.category");
		if (element instanceof IInstallableUnit) {
			if (QueryUtil.isCategory((IInstallableUnit) element))
				return CommonCollabUIActivator.getImage(propertyScope, "com.privavik.pulse.explorer.image.category");
			return CommonCollabUIActivator.getImage(propertyScope, "com.privavik.pulse.explorer.image.installable.unit");
		}
		// Any text but the placeholder is a load error.
		if (element instanceof String && !"Loading...".equals(element))
			return CommonCollabUIActivator.getImage(propertyScope, "com.privavik.pulse.explorer.image.error");
		return null;
	}

	/**
	 * A wrapper stands for its model, and a group for any one of its units.
	 */
	private Object unwrap(Object element) {
		if (element instanceof LightweightTreeWrapper)
			element = ((LightweightTreeWrapper) element).getModel();
		if (element instanceof GroupedInstallableUnitHolder)
			element = ((GroupedInstallableUnitHolder) element).getAnyItem();
		return element;
	}

	public void setShowIds(boolean showIds) {
		this.showIds = showIds;
	}

	public void setPropertyScope(PropertyScope propertyScope) {
		this.propertyScope = propertyScope;
	}
}
