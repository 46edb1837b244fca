package com.privavik.pulse.client.contrib.ui.provisional.software;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.blueprint.LazyBlueprintRequirementsService;
import com.privavik.pulse.client.contrib.ui.provisional.software.VersionFormat.VersionFormatStyle;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintRequirementFacade;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.model.ImpliedSoftware;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * Catalog software that a profile requires, as the profile's views show it: the requirement of
 * the profile (its actual requirement) with what the realm's catalog says of the software, its
 * versions (the latest from its update sites, the installed one from the profile's installation)
 * and the profile's requirements related to it. Equal to the actual requirement; its scope is
 * the actual requirement's, and a clone is a copy of the actual requirement.
 */
public class LazyBlueprintRequiredSoftware extends ClientBlueprintRequiredSoftware implements
		IClientBlueprintRequirementFacade {

	private static final Logger LOG = Logger.getLogger(LazyBlueprintRequiredSoftware.class.getName());

	private final LazyBlueprint blueprint;
	private final ClientBlueprintRequiredSoftware actual;

	LazyBlueprintRequiredSoftware(LazyBlueprint blueprint, ClientBlueprintRequiredSoftware actual) {
		this.blueprint = blueprint;
		this.actual = actual;
		setCatalogSoftwareID(actual.getCatalogSoftwareID());
	}

	/** The software requirement of the blueprint, seen with its catalog entry. */
	public static LazyBlueprintRequiredSoftware of(LazyBlueprint blueprint, ClientBlueprintRequiredSoftware actual) {
		return new LazyBlueprintRequiredSoftware(blueprint, actual);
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

	// ---------------------------------------------------------------- from the catalog

	/** The catalog entry of the software, or null when the catalog has none or cannot be had. */
	private ClientCatalogSoftware getSoftware() {
		ClientCatalogSoftware software = actual.retrieveSoftwareFromResolve();
		if (software != null)
			return software;
		try {
			software = blueprint.getCatalog().getSoftwareByID(getCatalogSoftwareID());
		} catch (CoreException e) {
			LOG.log(Level.WARNING, "Could not get the catalog of realm " + blueprint.getRealmID(), e); //$NON-NLS-1$
			return null;
		}
		if (software != null)
			actual.markSoftwareInResolve(software);
		return software;
	}

	/** The title, or null when the catalog does not know the software. */
	public String getTitle() {
		ClientCatalogSoftware software = getSoftware();
		return software != null ? software.getTitle() : null;
	}

	/** The description (form text), or null. */
	public String getDescription() {
		ClientCatalogSoftware software = getSoftware();
		return software != null ? software.getDescription() : null;
	}

	/** The image data, or null. */
	public byte[] getImage() {
		ClientCatalogSoftware software = getSoftware();
		return software != null ? software.getImage() : null;
	}

	/** Who the software is meant for; the catalog does not say, so null. */
	public String getAudience() {
		return null;
	}

	/** The update sites the software comes from; empty when unknown. */
	public Set<URI> getSoftwareUpdateSiteURIs() {
		ClientCatalogSoftware software = getSoftware();
		return software != null ? software.getUpdateSiteURIs() : Collections.<URI> emptySet();
	}

	/** The update sites the software comes from; see {@link #getSoftwareUpdateSiteURIs()}. */
	public Set<URI> getUpdateSiteURIs() {
		return getSoftwareUpdateSiteURIs();
	}

	/** The optional capabilities (related software) the software offers; empty when unknown. */
	public Set<ClientCatalogSoftwareRequiredCapability> getOptionalCapabilities() {
		ClientCatalogSoftware software = getSoftware();
		return software != null ? software.getOptionalCapabilities()
				: Collections.<ClientCatalogSoftwareRequiredCapability> emptySet();
	}

	/** Returns true when the software offers related software. */
	public boolean hasOptionalSoftware() {
		ClientCatalogSoftware software = getSoftware();
		return software != null && software.hasOptionalSoftware();
	}

	// ---------------------------------------------------------------- from the main unit

	/**
	 * The software's main capability: the first it requires, or null. Its unit gives the
	 * provider, the license and the versions.
	 */
	private ClientCatalogSoftwareRequiredCapability getMainCapability() {
		ClientCatalogSoftware software = getSoftware();
		if (software == null || software.getRequiredCapabilities().isEmpty())
			return null;
		return software.getRequiredCapabilities().iterator().next();
	}

	/** The main capability's unit, or a placeholder while it is loaded; null without one. */
	private IInstallableUnit getMainUnit() {
		ClientCatalogSoftwareRequiredCapability main = getMainCapability();
		if (main == null)
			return null;
		IInstallableUnit unit = CollabP2Tools.getInstance().getCachedInstallableUnit(main.getName());
		if (unit != null)
			return unit;
		return IULazyLoader.getDefault().getPlaceholderRequirement(main.getNamespace(), main.getName(),
				getSoftwareUpdateSiteURIs());
	}

	/** Who provides the software (its main unit's provider), or null when not known. */
	public String getProvider() {
		IInstallableUnit unit = getMainUnit();
		return unit != null ? unit.getProperty(IInstallableUnit.PROP_PROVIDER, null) : null;
	}

	/** The license of the software's main unit (where it is, else its first line), or null. */
	public String getLicense() {
		IInstallableUnit unit = getMainUnit();
		if (unit == null || unit.getLicenses().isEmpty())
			return null;
		ILicense license = unit.getLicenses().iterator().next();
		if (license.getLocation() != null)
			return license.getLocation().toString();
		String body = license.getBody() != null ? license.getBody().trim() : ""; //$NON-NLS-1$
		return body.length() > 0 ? body.split("\\R", 2)[0] : null; //$NON-NLS-1$
	}

	// ---------------------------------------------------------------- versions

	/**
	 * The latest version: the highest of the main capability on the software's update sites
	 * within its range ({@link SoftwareVersionLazyLoader}); "Calculating..." until it is known.
	 */
	public String getLatestVersion(VersionFormatStyle style) {
		return VersionFormat.format(latestVersion(), style);
	}

	/** The installed version of the main capability, or "Not Installed". */
	public String getInstalledVersion(VersionFormatStyle style) {
		Version installed = installedVersion();
		return installed != null ? VersionFormat.format(installed, style, "") : VersionFormat.NOT_INSTALLED; //$NON-NLS-1$
	}

	/** The version the profile has: the installed one, else the latest. */
	public String getVersion(VersionFormatStyle style) {
		Version installed = installedVersion();
		return installed != null ? VersionFormat.format(installed, style, "") : getLatestVersion(style); //$NON-NLS-1$
	}

	private Optional<Version> latestVersion() {
		ClientCatalogSoftwareRequiredCapability main = getMainCapability();
		if (main == null)
			return Optional.empty();
		return SoftwareVersionLazyLoader.getDefault().getLatestVersion(main.getNamespace(), main.getName(),
				main.getOmniRange(), getSoftwareUpdateSiteURIs());
	}

	private Version installedVersion() {
		ClientCatalogSoftwareRequiredCapability main = getMainCapability();
		if (main == null)
			return null;
		IInstallableUnit unit = CollabP2Tools.getInstance().getInstalledInstallableUnit(blueprint, main.getNamespace(),
				main.getName());
		return unit != null ? unit.getVersion() : null;
	}

	// ---------------------------------------------------------------- related and implied

	/** The profile's related software of this software (in any scope). */
	public Set<ClientBlueprintRelatedSoftware> getIncludedOptionalRequirements() {
		Set<ClientBlueprintRelatedSoftware> result = new LinkedHashSet<ClientBlueprintRelatedSoftware>();
		for (ClientBlueprintRequirement requirement : LazyBlueprintRequirementsService.getRelatedSoftwareRequirements(blueprint)) {
			ClientBlueprintRelatedSoftware related = (ClientBlueprintRelatedSoftware) requirement;
			if (related.getCatalogSoftwareID() == getCatalogSoftwareID())
				result.add(related);
		}
		return result;
	}

	public boolean hasIncludedOptionalSoftware() {
		return !getIncludedOptionalRequirements().isEmpty();
	}

	/**
	 * The optional capabilities that the profile includes, each linked to the related software
	 * requirement that includes it.
	 */
	public Set<ClientCatalogSoftwareRequiredCapability> getIncludedOptionalCapabilities() {
		Set<ClientCatalogSoftwareRequiredCapability> result = new LinkedHashSet<ClientCatalogSoftwareRequiredCapability>();
		Set<ClientBlueprintRelatedSoftware> included = getIncludedOptionalRequirements();
		for (ClientCatalogSoftwareRequiredCapability capability : getOptionalCapabilities()) {
			for (ClientBlueprintRelatedSoftware related : included) {
				if (capability.getName().equals(related.getName()) && capability.getNamespace().equals(related.getNamespace())) {
					LazyBlueprintCatalogSoftwareRequiredCapability wrapper = new LazyBlueprintCatalogSoftwareRequiredCapability(capability);
					wrapper.setRequirement(related);
					result.add(wrapper);
					break;
				}
			}
		}
		return result;
	}

	/** The profile's software that this software implies (per the catalog). */
	public Set<ClientBlueprintRequiredSoftware> getImpliedRequirements() {
		Set<ClientBlueprintRequiredSoftware> result = new LinkedHashSet<ClientBlueprintRequiredSoftware>();
		ClientCatalogSoftware software = getSoftware();
		if (software == null)
			return result;
		for (LazyBlueprintRequiredSoftware other : getProfileSoftware()) {
			for (ImpliedSoftware implied : software.getImpliedSoftware()) {
				if (String.valueOf(other.getCatalogSoftwareID()).equals(implied.getId().trim()))
					result.add(other);
			}
		}
		return result;
	}

	public boolean hasImpliedSoftware() {
		return !getImpliedRequirements().isEmpty();
	}

	/**
	 * The profile's software that implies this software (per the catalog); removing this
	 * software removes them too.
	 */
	public Set<LazyBlueprintRequiredSoftware> getImpliedParentRequirements() {
		Set<LazyBlueprintRequiredSoftware> result = new LinkedHashSet<LazyBlueprintRequiredSoftware>();
		for (LazyBlueprintRequiredSoftware other : getProfileSoftware()) {
			ClientCatalogSoftware software = other.getSoftware();
			if (software == null || other.getCatalogSoftwareID() == getCatalogSoftwareID())
				continue;
			for (ImpliedSoftware implied : software.getImpliedSoftware()) {
				if (String.valueOf(getCatalogSoftwareID()).equals(implied.getId().trim()))
					result.add(other);
			}
		}
		return result;
	}

	/**
	 * The profile's software requirements, each once: from this software's scope first, then
	 * from the other scopes.
	 */
	private List<LazyBlueprintRequiredSoftware> getProfileSoftware() {
		List<ClientBlueprintRequirementScope> scopes = new ArrayList<ClientBlueprintRequirementScope>();
		if (getScopeIfKnown() != null)
			scopes.add(getScopeIfKnown());
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			if (!scopes.contains(scope))
				scopes.add(scope);
		}
		Set<LazyBlueprintRequiredSoftware> result = new LinkedHashSet<LazyBlueprintRequiredSoftware>();
		for (ClientBlueprintRequirementScope scope : scopes) {
			for (ClientBlueprintRequirement requirement : blueprint.getRequirementsByScope(scope)) {
				if (requirement instanceof ClientBlueprintRequiredSoftware)
					result.add(new LazyBlueprintRequiredSoftware(blueprint, (ClientBlueprintRequiredSoftware) requirement));
			}
		}
		return new ArrayList<LazyBlueprintRequiredSoftware>(result);
	}
}
