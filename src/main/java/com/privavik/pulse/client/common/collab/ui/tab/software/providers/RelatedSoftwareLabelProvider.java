/*
 * Supplies text, fonts and colours for a two-column table of software that a blueprint requires.
 * Capability elements are first turned into installable units through lookupIU, and then both
 * columns are labelled from the unit. Column 0 shows the unit's localized name. Column 1 shows
 * either the capability's extra data in bold, when that is enabled, or the scope of the
 * blueprint's related-software requirement with the same id. setBlueprint, setSoftware and
 * setShowExtraData set the state that getColumnText and getFont read, so they belong before the
 * viewer asks for labels.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.LazyBlueprintRequirementsService;
import com.privavik.pulse.client.contrib.ui.provisional.software.CollabP2Tools;
import com.privavik.pulse.client.contrib.ui.provisional.software.IULazyLoader;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintCatalogSoftwareRequiredCapability;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.properties.PropertyServices;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class RelatedSoftwareLabelProvider implements ILabelProvider,
		ITableLabelProvider, ITableFontProvider, ITableColorProvider {
	/**
	 * Keyed by capability name and consulted first by lookupIU, ahead of the shared unit cache and
	 * the placeholder path.
	 */
	private Map<String, IInstallableUnit> iuCache = new HashMap<String, IInstallableUnit>();
	/**
	 * Update-site URIs handed to the placeholder lookup; it stays null until setSoftware is
	 * called.
	 */
	private Set<URI> uris;
	private LazyBlueprint blueprint;
	private Font boldFont;
	private Color grayForeground;
	private boolean showExtraData = false;

	/**
	 * Builds a bold variant of the control's first font. This provider owns that font and releases
	 * it in dispose.
	 */
	public RelatedSoftwareLabelProvider(Control control, FormToolkit toolkit) {
		FontData fd = control.getFont().getFontData()[0];
		boldFont = new Font(control.getDisplay(), fd.getName(), fd.getHeight(),
				fd.getStyle() | SWT.BOLD);
		grayForeground = PulseToolkit.getDefault().getLabelForeground();
	}

	public Color getBackground(Object element, int columnIndex) {
		return null;
	}

	public Color getForeground(Object element, int columnIndex) {
		// Every row's second column is greyed, whatever the element.
		if (columnIndex == 1)
			return grayForeground;
		return null;
	}

	public Font getFont(Object element, int columnIndex) {
		if (element instanceof LazyBlueprintCatalogSoftwareRequiredCapability) {
			LazyBlueprintCatalogSoftwareRequiredCapability lbcsrc = (LazyBlueprintCatalogSoftwareRequiredCapability) element;
			// Uses the same condition that makes getColumnText return the extra data, so bold is
			// applied only to that text and never to a scope label.
			if (columnIndex == 1 && showExtraData
					&& lbcsrc.getExtraData() != null)
				return boldFont;
		}
		return null;
	}

	public Image getImage(Object element) {
		return getColumnImage(element, 0);
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getText(Object element) {
		return getColumnText(element, 0);
	}

	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof LazyBlueprintCatalogSoftwareRequiredCapability) {
			LazyBlueprintCatalogSoftwareRequiredCapability lbcsrc = (LazyBlueprintCatalogSoftwareRequiredCapability) element;
			// Extra data replaces the scope label only when enabled and non-null; otherwise
			// control falls through to the unit lookup, so column 0 always shows the resolved
			// unit's name.
			if (columnIndex == 1 && showExtraData)
				if (lbcsrc.getExtraData() != null)
					return lbcsrc.getExtraData();
			element = lookupIU(lbcsrc);
		}
		if (element instanceof IInstallableUnit) {
			final IInstallableUnit iu = (IInstallableUnit) element;
			if (columnIndex == 0) {
				String name = IULicenseAndPropertyHelper.getIUProperty(iu,
						"org.eclipse.equinox.p2.name", PropertyServices.getDefinedLocale());
				// With no localized name, the id is shown with its feature-group suffix cut, e.g.
				// "org.example.tools.feature.group" becomes "org.example.tools".
				if (name == null) {
					name = iu.getId();
					if (name.endsWith(".feature.group"))
						name = name.substring(0, name.length()
								- ".feature.group".length());
				}
				return name;
			} else if (columnIndex == 1) {
				ClientBlueprintRelatedSoftware software = null; 
				// Scans the blueprint's related-software requirements for one whose name equals
				// the unit id. software is reset to null after each mismatch, so after the loop it
				// is non-null only on a match.
				for (ClientBlueprintRequirement cbr : (SortedSet<ClientBlueprintRequirement>) (SortedSet) LazyBlueprintRequirementsService
						.getRelatedSoftwareRequirements(blueprint)) {
					if (cbr instanceof ClientBlueprintRelatedSoftware) {
						software = (ClientBlueprintRelatedSoftware) cbr;
						if (iu.getId().equals(software.getName()))
							break;
						software = null;
					}
				}
				if (software == null)
					return ""; //$NON-NLS-1$
				
				// DYNAMIC is labelled "Base" just like BASE. Any scope without a case gets an
				// empty label.
				switch (software.getScopeIfKnown()) {
				case BASE:
					return "Base"; //$NON-NLS-1$
				case DYNAMIC:
					return "Base"; //$NON-NLS-1$
				case SHARED:
					return "Shared"; //$NON-NLS-1$
				case PERSONAL:
					return "Personal"; //$NON-NLS-1$
				default:
					return ""; //$NON-NLS-1$
				}
			} else {
				return ""; //$NON-NLS-1$
			}
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Resolves in three tiers: this provider's map, then the shared cache kept by CollabP2Tools,
	 * then a placeholder built from the capability's namespace, its name and the current
	 * update-site URIs.
	 */
	public IInstallableUnit lookupIU(LazyBlueprintCatalogSoftwareRequiredCapability lbcsrc) {
		IInstallableUnit iu = iuCache.get(lbcsrc.getName());
		if (iu != null)
			return iu;
		iu = CollabP2Tools.getInstance().getCachedInstallableUnit(
				lbcsrc.getName());
		if (iu != null)
			return iu;
        return IULazyLoader.getDefault().getPlaceholderRequirement(
        		lbcsrc.getNamespace(), lbcsrc.getName(), uris);
	}

	public void addListener(ILabelProviderListener listener) {
	}

	/**
	 * Only the bold font is disposed; the grey colour comes from the toolkit and is not released
	 * here. Nulling the field keeps a second dispose from freeing it twice.
	 */
	public void dispose() {
		if (boldFont != null) {
			boldFont.dispose();
			boldFont = null;
		}
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	public void setSoftware(LazyBlueprintRequiredSoftware plugin) {
		// A null plugin yields an empty set rather than null, so later placeholder lookups get a
		// set.
		if (plugin != null) {
			uris = plugin.getUpdateSiteURIs();
		} else {
			uris = new HashSet<URI>();
		}
	}

	public void setBlueprint(LazyBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	public void setShowExtraData(boolean value) {
		showExtraData = value;
	}
}
