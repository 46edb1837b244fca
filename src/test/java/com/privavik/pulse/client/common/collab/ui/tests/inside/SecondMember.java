package com.privavik.pulse.client.common.collab.ui.tests.inside;

import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;

import java.net.URI;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.maynstall.client.core.MaynstallActionServices;

/**
 * Changes a profile as the seed's second member (second@example.com) would from another machine:
 * it signs in as that member for the change only, then gives the session back.
 */
public class SecondMember {

	static final int USER = 2;

	static ClientBlueprintUpdateSite site(String uri) {
		ClientBlueprintUpdateSite site = new ClientBlueprintUpdateSite();
		site.setUpdateSiteURI(URI.create(uri));
		return site;
	}

	/** Adds an update site to the profile's shared scope as member 2 and syncs it to the server. */
	public static void addSharedSite(String profileId, String uri) throws Exception {
		Map<String, Object> session = MaynstallActionServices.getInstance().getSession();
		Object mine = session.get("_credentials"); //$NON-NLS-1$
		try {
			SessionServices.login("second@example.com", "demo"); //$NON-NLS-1$ //$NON-NLS-2$
			for (ClientBlueprint bp : ClientBlueprintServices.getClientBlueprints(USER, new NullProgressMonitor()))
				if (bp.getPrimaryID().equals(profileId)) {
					ClientBlueprintServices.syncWithServer(bp, new NullProgressMonitor());
					bp.addRequirement(ClientBlueprintRequirementScope.SHARED, site(uri));
					ClientBlueprintServices.save(bp);
					ClientBlueprintServices.syncWithServer(bp, new NullProgressMonitor());
					return;
				}
			throw new AssertionError("member 2 does not see " + profileId); //$NON-NLS-1$
		} finally {
			session.put("_credentials", mine); //$NON-NLS-1$
		}
	}
}
