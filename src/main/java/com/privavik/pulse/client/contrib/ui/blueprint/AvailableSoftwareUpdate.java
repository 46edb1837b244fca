package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.common.ui.CommonUIActivator;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.swt.graphics.Image;

/**
 * A newer version of an installed unit on the profile's update sites, an item of the
 * "software.updates" pending changes. Updates of the same unit to the same version are equal.
 */
public class AvailableSoftwareUpdate {

	private final IInstallableUnit installed;
	private final IInstallableUnit latest;

	AvailableSoftwareUpdate(IInstallableUnit installed, IInstallableUnit latest) {
		this.installed = installed;
		this.latest = latest;
	}

	/** The newer unit. */
	IInstallableUnit getLatest() {
		return latest;
	}

	/** The installable unit image. */
	public Image getImage() {
		return CommonUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.installable.unit"); //$NON-NLS-1$
	}

	/** The unit's name, else its id without ".feature.group". */
	public String getName() {
		String name = latest.getProperty(IInstallableUnit.PROP_NAME, null);
		if (name != null)
			return name;
		name = latest.getId();
		if (name.endsWith(".feature.group")) //$NON-NLS-1$
			name = name.substring(0, name.length() - ".feature.group".length()); //$NON-NLS-1$
		return name;
	}

	/** The version the update brings. */
	public Version getLatestVersion() {
		return latest.getVersion();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AvailableSoftwareUpdate && installed.equals(((AvailableSoftwareUpdate) other).installed)
				&& latest.equals(((AvailableSoftwareUpdate) other).latest);
	}

	@Override
	public int hashCode() {
		return installed.hashCode() * 31 + latest.hashCode();
	}

	@Override
	public String toString() {
		return getName() + " " + installed.getVersion() + " > " + latest.getVersion(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
