/*
 * Exercises ClientBlueprint directly, without the platform. Requirements are added and removed per
 * scope, merged across scopes, refused when duplicate or invalid, written to and read back from an
 * XML element, and compared with what was last marked installed. Each test builds its requirements
 * with the small factories in this class.
 */
package com.privavik.pulse.client.common.collab.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;

import java.net.URI;

import org.eclipse.equinox.p2.metadata.VersionRange;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The profile model's rules: scope merge and moves, refused requirements, the XML round trip. */
class ClientBlueprintTest {

	private static final ClientBlueprintRequirementScope SHARED = ClientBlueprintRequirementScope.SHARED;
	private static final ClientBlueprintRequirementScope PERSONAL = ClientBlueprintRequirementScope.PERSONAL;

	/**
	 * JUnit Jupiter creates a new test instance for each test by default, so each test gets its
	 * own blueprint and nothing carries over between tests.
	 */
	private final ClientBlueprint blueprint = ClientBlueprint.createClientOnly("bp-test", 7, 0, "Test");

	private static ClientBlueprintProperties properties(String key, String value) {
		ClientBlueprintProperties p = new ClientBlueprintProperties();
		p.setProperty(key, value);
		return p;
	}

	/**
	 * Returns an update-site requirement for the given URI. A site with no URI is refused, as the
	 * invalid-requirement test shows.
	 */
	private static ClientBlueprintUpdateSite site(String uri) {
		ClientBlueprintUpdateSite site = new ClientBlueprintUpdateSite();
		site.setUpdateSiteURI(URI.create(uri));
		return site;
	}

	@Test
	void aPersonalValueWinsOverTheSharedOneInTheMerge() throws Exception {
		blueprint.addRequirement(SHARED, properties("k", "shared"));
		blueprint.addRequirement(PERSONAL, properties("k", "personal"));
		// Both scopes set k; the merged properties report the PERSONAL value.
		assertEquals("personal", blueprint.getMergedRequirement(ClientBlueprintProperties.class).getProperty("k"));
	}

	@Test
	void aRequirementMovesBetweenScopes() throws Exception {
		ClientBlueprintUpdateSite site = site("file:/tmp/site");
		blueprint.addRequirement(PERSONAL, site);
		blueprint.removeRequirement(PERSONAL, site);
		blueprint.addRequirement(SHARED, site);
		assertTrue(blueprint.getRequirementsByScope(PERSONAL).isEmpty());
		assertEquals(1, blueprint.getRequirementsByScope(SHARED).size());
	}

	@Test
	void conflictingAndInvalidRequirementsAreRefused() throws Exception {
		blueprint.addRequirement(SHARED, site("file:/tmp/site"));
		// A second site with the same URI in the same scope conflicts even though it is a new
		// object. A site with no URI, and a shared-with-member entry in PERSONAL, are both
		// invalid.
		assertThrows(ConflictingRequirementsException.class, () -> blueprint.addRequirement(SHARED, site("file:/tmp/site")));
		assertThrows(InvalidRequirementException.class, () -> blueprint.addRequirement(SHARED, new ClientBlueprintUpdateSite()));
		assertThrows(InvalidRequirementException.class,
				() -> blueprint.addRequirement(PERSONAL, new ClientBlueprintSharedWithMember()));
	}

	@Test
	void theXmlFormKeepsEveryScope() throws Exception {
		blueprint.addRequirement(SHARED, site("file:/tmp/site"));
		blueprint.addRequirement(PERSONAL, properties("k", "v"));
		Document doc = ClientBlueprint.newDocument();
		Element profile = doc.createElement("profile");
		doc.appendChild(profile);
		// toXML is given a profile element already attached to a new document, and fromXML reads
		// that same element back, passed the same 7 as at creation.
		blueprint.toXML(profile);
		ClientBlueprint read = ClientBlueprint.fromXML(profile, 7);
		assertEquals("bp-test", read.getPrimaryID());
		assertEquals(blueprint.getRequirementsByScope(SHARED), read.getRequirementsByScope(SHARED));
		assertEquals("v", read.getMergedRequirement(ClientBlueprintProperties.class).getProperty("k"));
		assertFalse(read.isInstalled());
	}

	@Test
	void aRequirementChangedSinceInstallingIsOneUpdate() throws Exception {
		ClientBlueprintRequiredCapability tools = capability("com.example.tools.feature.group");
		blueprint.addRequirement(PERSONAL, tools);
		blueprint.addRequirement(PERSONAL, capability("com.example.gone"));
		blueprint.addRequirement(PERSONAL, site("file:/tmp/site"));
		// Marks the current differences as installed, so the later getInstalledDifferences call
		// reports only the edits made after this line.
		blueprint.markInstalled(blueprint.getInstalledDifferences());
		// Narrows the range on the object already held in PERSONAL; the expected result reports
		// this as one UPDATE.
		tools.setOmniRange(new VersionRange("[1.0.0,1.1.0)"));
		// Removes with a new capability of the same name, namespace and range; the expected
		// REMOVAL shows that it matches the one added earlier.
		blueprint.removeRequirement(PERSONAL, capability("com.example.gone"));
		blueprint.addRequirement(PERSONAL, site("file:/tmp/other"));
		// The new site at file:/tmp/other is absent from the expected list. The map step casts
		// every requirement to a capability, so any site difference would fail with
		// ClassCastException.
		assertEquals("[UPDATE com.example.tools.feature.group, REMOVAL com.example.gone]", blueprint.getInstalledDifferences()
				.stream().map(d -> d.getOperaton() + " " + ((ClientBlueprintRequiredCapability) d.getRequirement()).getName())
				.collect(java.util.stream.Collectors.toList()).toString());
	}

	/**
	 * Returns an installable-unit capability with range [1.0.0,2.0.0); the update test later
	 * narrows one of them to [1.0.0,1.1.0).
	 */
	private static ClientBlueprintRequiredCapability capability(String name) {
		ClientBlueprintRequiredCapability capability = new ClientBlueprintRequiredCapability();
		capability.setNamespace("org.eclipse.equinox.p2.iu");
		capability.setName(name);
		capability.setOmniRange(new VersionRange("[1.0.0,2.0.0)"));
		return capability;
	}
}
