package com.privavik.pulse.client.contrib.ui.provisional.software;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.software.VersionFormat.VersionFormatStyle;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintRequirementFacade;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Element;

/**
 * A capability that a profile requires directly, as the profile's views show it: the
 * requirement of the profile (its actual requirement) with its unit's name and its versions on
 * its update site (the profile's sites when it names none) and in the profile's installation.
 * Equal to the actual requirement; its scope is the actual requirement's, and a clone is a copy
 * of the actual requirement.
 */
public class LazyBlueprintRequiredCapability extends ClientBlueprintRequiredCapability implements
		IClientBlueprintRequirementFacade {

	private final LazyBlueprint blueprint;
	private final ClientBlueprintRequiredCapability actual;

	LazyBlueprintRequiredCapability(LazyBlueprint blueprint, ClientBlueprintRequiredCapability actual) {
		this.blueprint = blueprint;
		this.actual = actual;
		setNamespace(actual.getNamespace());
		setName(actual.getName());
		setUpdateSiteURI(actual.getUpdateSiteURI());
		super.setOmniRange(actual.getOmniRange());
	}

	public ClientBlueprintRequirement getActualRequirement() {
		return actual;
	}

	@Override
	public ClientBlueprintRequirementScope getScopeIfKnown() {
		return actual.getScopeIfKnown();
	}

	@Override
	public ClientBlueprintRequirement clone() {
		return actual.clone();
	}

	@Override
	public void toXML(Element element) {
		actual.toXML(element);
	}

	@Override
	public VersionRange getOmniRange() {
		return actual.getOmniRange();
	}

	/**
	 * Sets the range of the profile's requirement, which is stored and synced, when its scope
	 * may be changed; otherwise nothing changes.
	 */
	@Override
	public void setOmniRange(VersionRange range) {
		ClientBlueprintRequirementScope scope = getScopeIfKnown();
		if (scope == null || !blueprint.isScopeModifiable(scope))
			return;
		super.setOmniRange(range);
		actual.setOmniRange(range);
		blueprint.requirementChanged(scope, actual);
	}

	/** The title: its unit's name, else its name without ".feature.group". */
	public String getTitle() {
		IInstallableUnit unit = CollabP2Tools.getInstance().getCachedInstallableUnit(getName());
		if (unit == null)
			unit = IULazyLoader.getDefault().getPlaceholderRequirement(getNamespace(), getName(), getSites());
		String title = unit.getProperty(IInstallableUnit.PROP_NAME, null);
		if (title != null)
			return title;
		title = getName();
		if (title != null && title.endsWith(".feature.group")) //$NON-NLS-1$
			title = title.substring(0, title.length() - ".feature.group".length()); //$NON-NLS-1$
		return title;
	}

	/**
	 * The versions (Version, lowest first) on the capability's sites, or null while they are
	 * looked for ({@link AllCapabilityVersionsLazyLoader}).
	 */
	@SuppressWarnings("rawtypes")
	public SortedSet getAllVersions() {
		return AllCapabilityVersionsLazyLoader.getDefault().getAllVersions(getNamespace(), getName(), getSites());
	}

	/**
	 * The latest version within the range on the capability's sites
	 * ({@link CapabilityVersionLazyLoader}); "Calculating..." until it is known.
	 */
	public String getLatestVersion(VersionFormatStyle style) {
		return VersionFormat.format(CapabilityVersionLazyLoader.getDefault().getLatestVersion(getNamespace(), getName(),
				getOmniRange(), getSites()), style);
	}

	/** The installed version, or "Not Installed". */
	public String getInstalledVersion(VersionFormatStyle style) {
		IInstallableUnit unit = getInstalledUnit();
		return unit != null ? VersionFormat.format(unit.getVersion(), style, "") : VersionFormat.NOT_INSTALLED; //$NON-NLS-1$
	}

	/** The version the profile has: the installed one, else the latest. */
	public String getVersion(VersionFormatStyle style) {
		IInstallableUnit unit = getInstalledUnit();
		return unit != null ? VersionFormat.format(unit.getVersion(), style, "") : getLatestVersion(style); //$NON-NLS-1$
	}

	private IInstallableUnit getInstalledUnit() {
		return CollabP2Tools.getInstance().getInstalledInstallableUnit(blueprint, getNamespace(), getName());
	}

	/** The capability's update site, else the profile's update sites. */
	private Set<URI> getSites() {
		if (getUpdateSiteURI() != null)
			return new LinkedHashSet<URI>(Collections.singleton(getUpdateSiteURI()));
		return blueprint.getUpdateSites();
	}
}
