/*
 * Reads keys through PropertyServices with a SystemOverrideScope and a RealmScope. It checks
 * defaults for absent keys, a shipped image path, and a value set as a system property.
 */
package com.privavik.pulse.client.common.collab.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import org.junit.jupiter.api.Test;

/** Absent keys give the caller's default; shipped values and system properties are read by key. */
class PropertyServicesTest {

	private final PropertyScope scope = new SystemOverrideScope();

	@Test
	void absentKeysGiveTheDefault() {
		// The overload without a default returns null for an absent key.
		assertNull(PropertyServices.getStringProperty("test.absent.key", scope));
		assertEquals("fallback", PropertyServices.getStringProperty("test.absent.key", scope, "fallback"));
		// capability switches: upload is offered only when explicitly enabled
		assertFalse(PropertyServices.getProperty("test.absent.key", scope, false));
		// The boolean default comes back here too, with a RealmScope of 0 in place of the field's
		// scope.
		assertTrue(PropertyServices.getBooleanProperty("test.absent.key", new RealmScope(0), true));
	}

	@Test
	void shippedImageKeysResolveToBundlePaths() {
		String path = PropertyServices.getStringProperty("com.privavik.pulse.explorer.image.user", scope);
		assertTrue(path.startsWith("/icons/"), path);
	}

	@Test
	void aSystemPropertyOverridesAndBooleansParse() {
		System.setProperty("test.switch.key", "TRUE");
		try {
			assertTrue(PropertyServices.getProperty("test.switch.key", scope, false));
			// Casting null to String picks the String overload of getProperty, which returns the
			// raw text unchanged.
			assertEquals("TRUE", PropertyServices.getProperty("test.switch.key", scope, (String) null));
		} finally {
			// Cleared in finally so the property does not remain set for later tests in the same
			// JVM.
			System.clearProperty("test.switch.key");
		}
	}
}
