/*
 * Produces the icon and text for each requirement row, in column 0 only; other columns get no
 * image and empty text. An icon comes from the wrapper's own image bytes, or from catalog software
 * already stored on the requirement, or from software fetched from the current blueprint's catalog
 * and then stored back. Failing those, a generic installable-unit icon is used. Text for required
 * software is its catalog title; for capabilities and related software it is the localized
 * installable-unit name looked up through lookupIU. The blueprint set by blueprintChanged feeds
 * both the catalog fetch and the last step of lookupIU.
 */
package com.privavik.pulse.client.common.collab.ui.topic.software;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.IBlueprintAwareLabelProvider;
import com.privavik.pulse.client.contrib.ui.provisional.software.CollabP2Tools;
import com.privavik.pulse.client.contrib.ui.provisional.software.IULazyLoader;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.ImageServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class SoftwareLabelProvider extends LabelProvider implements
		ITableLabelProvider, IBlueprintAwareLabelProvider {
	/**
	 * Checked first by lookupIU and keyed by the IU id alone, whatever the namespace.
	 */
	private Map<String, IInstallableUnit> iuCache = new HashMap<String, IInstallableUnit>();
	/**
	 * Null until blueprintChanged is called. While it is null, lookupIU stops after the caches and
	 * related software skips the catalog fetch.
	 */
	private LazyBlueprint blueprint;

	public SoftwareLabelProvider() {
	}

	@Override
	public Image getImage(Object element) {
		// Plain label callers get the column-0 image.
		return getColumnImage(element, 0);
	}

	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0) {
			// Wrappers are tested before the plain required-software branch and always return
			// here. A non-empty image byte array is scaled to 16x16; anything else gives the
			// generic icon.
			if (element instanceof LazyBlueprintRequiredSoftware) {
				LazyBlueprintRequiredSoftware softwareReq = (LazyBlueprintRequiredSoftware) element;
				if (softwareReq.getImage() != null
						&& softwareReq.getImage().length > 0) {
					return ImageServices.createScaled(
							softwareReq.getImage(), 16, 16);
				}
				return CommonCollabUIActivator.getImage(new SystemOverrideScope(),
						"com.privavik.pulse.explorer.image.installable.unit");
			}
			if (element instanceof ClientBlueprintRequiredSoftware) {
				ClientBlueprintRequiredSoftware softwareReq = (ClientBlueprintRequiredSoftware) element;
				// Software already stored on the requirement saves another catalog lookup.
				ClientCatalogSoftware software = softwareReq
						.retrieveSoftwareFromResolve();
				if (software != null) {
					return ImageServices
							.createScaled(software.getImage(), 16, 16);
				}

				// Any exception from the catalog lookup is ignored and leaves software null, which
				// leads to the generic icon.
				try {
					software = blueprint.getCatalog().getSoftwareByID(
							softwareReq.getCatalogSoftwareID());
				} catch (Exception e) {
				}
				if (software != null) {
					// Stores the fetched software on the requirement, so later image and text
					// calls find it through retrieveSoftwareFromResolve and show its title instead
					// of the placeholder.
					softwareReq.markSoftwareInResolve(software);
					return ImageServices
							.createScaled(software.getImage(), 16, 16);
				}

				return CommonCollabUIActivator.getImage(new SystemOverrideScope(),
						"com.privavik.pulse.explorer.image.installable.unit");
			} else if (element instanceof ClientBlueprintRequiredCapability)
				return CommonCollabUIActivator.getImage(new SystemOverrideScope(),
						"com.privavik.pulse.explorer.image.installable.unit");
			else if (element instanceof ClientBlueprintRelatedSoftware) {
				ClientBlueprintRelatedSoftware softwareReq = (ClientBlueprintRelatedSoftware) element;
				ClientCatalogSoftware software = softwareReq
						.retrieveSoftwareFromResolve();
				if (software != null) {
					return ImageServices
							.createScaled(software.getImage(), 16, 16);
				}

				// Related software is fetched from the catalog only when a blueprint is set, and
				// only a CoreException is ignored here.
				if (blueprint != null) {
					try {
						software = blueprint.getCatalog().getSoftwareByID(
								softwareReq.getCatalogSoftwareID());
					} catch (CoreException e) {
					}
				}
				if (software != null) {
					softwareReq.markSoftwareInResolve(software);
					return ImageServices
							.createScaled(software.getImage(), 16, 16);
				}

				return CommonCollabUIActivator.getImage(new SystemOverrideScope(),
						"com.privavik.pulse.explorer.image.installable.unit");
			}
		}
		return null;
	}

	public String getText(Object element) {
		// Plain label callers get the column-0 text.
		return getColumnText(element, 0);
	}

	public String getColumnText(Object element, int columnIndex) {
		if (columnIndex == 0) {
			if (element instanceof ClientBlueprintRequiredSoftware) {
				// Catalog software is resolved on its actual requirement (by getColumnImage).
				ClientBlueprintRequiredSoftware softwareReq = (ClientBlueprintRequiredSoftware) (element instanceof LazyBlueprintRequiredSoftware
						? ((LazyBlueprintRequiredSoftware) element).getActualRequirement() : element);
				// Resolved software gives its title; otherwise the text is a placeholder, such as
				// Software <42> for catalog ID 42.
				if (softwareReq.retrieveSoftwareFromResolve() != null)
					return softwareReq.retrieveSoftwareFromResolve().getTitle();
				else
					return new StringBuilder("Software <").append(
							softwareReq.getCatalogSoftwareID()).append(">")
							.toString();
			} else if (element instanceof ClientBlueprintRequiredCapability) {
				ClientBlueprintRequiredCapability cap = (ClientBlueprintRequiredCapability) element;
				IInstallableUnit iu = lookupIU(cap.getNamespace(), cap.getName());
				if (iu != null) {
					String name = IULicenseAndPropertyHelper.getIUProperty(iu,
							IInstallableUnit.PROP_NAME, PropertyServices
									.getDefinedLocale());
					// With no localized name, the IU id is used with any trailing .feature.group
					// cut off: org.example.tools.feature.group becomes org.example.tools.
					if (name == null) {
						name = iu.getId();
						if (name.endsWith(".feature.group"))
							name = name
									.substring(
											0,
											name.length()
													- ".feature.group"
															.length());
					}
					return name;
				} else
					return cap.getName();
			} else if (element instanceof ClientBlueprintRelatedSoftware) {
				ClientBlueprintRelatedSoftware softwareReq = (ClientBlueprintRelatedSoftware) element;
				IInstallableUnit iu = lookupIU(softwareReq.getNamespace(),
						softwareReq.getName());
				if (iu != null) {
					String name = IULicenseAndPropertyHelper.getIUProperty(iu,
							IInstallableUnit.PROP_NAME, PropertyServices
									.getDefinedLocale());
					// Same fallback as for capabilities: the localized name, else the id without
					// .feature.group, else the requirement's own name when no IU is found.
					if (name == null) {
						name = iu.getId();
						if (name.endsWith(".feature.group"))
							name = name
									.substring(
											0,
											name.length()
													- ".feature.group"
															.length());
					}
					return name;
				} else
					return softwareReq.getName();
			}
		}
		return "";
	}

	/**
	 * Three tiers, and the first hit wins: this provider's map, then the shared CollabP2Tools
	 * cache, then, only when a blueprint is set, a placeholder from IULazyLoader searched over the
	 * blueprint's update-site URIs, with duplicates removed by the set. A CoreException there, or
	 * no blueprint, gives null. Only the last tier uses the namespace.
	 */
	public IInstallableUnit lookupIU(String namespace, String id) {
		IInstallableUnit iu = iuCache.get(id);
		if (iu != null)
			return iu;
		iu = CollabP2Tools.getInstance().getCachedInstallableUnit(id);
		if (iu != null)
			return iu;
		if (blueprint == null)
			return null;
		try {
			return IULazyLoader.getDefault().getPlaceholderRequirement(
					namespace, id, new HashSet<String>(Arrays
							.asList(blueprint.getUpdateSiteURIs())));
		} catch (CoreException e) {
			return null;
		}
	}

	public void blueprintChanged(LazyBlueprint blueprint) {
		// The section part calls this before setting new input, so rows are labelled against the
		// new blueprint's catalog.
		this.blueprint = blueprint;
	}
}
