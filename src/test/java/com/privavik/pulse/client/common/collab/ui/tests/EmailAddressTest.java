/*
 * Checks the static EmailAddress.isValidEmail on addresses that should pass and on ones that
 * should fail.
 */
package com.privavik.pulse.client.common.collab.ui.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.collab.ui.wizards.EmailAddress;

import org.junit.jupiter.api.Test;

/** The address check that the login, register and add-e-mail forms rest on. */
class EmailAddressTest {

	@Test
	void plainAddressesAreValid() {
		assertTrue(EmailAddress.isValidEmail("ada@example.com"));
		assertTrue(EmailAddress.isValidEmail("a.b+c@mail.example.org"));
	}

	@Test
	void malformedAddressesAreRefused() {
		// Refused in turn: empty text, no at sign, a domain without a dot, a space in the local
		// part, and an empty local part.
		assertFalse(EmailAddress.isValidEmail(""));
		assertFalse(EmailAddress.isValidEmail("ada.example.com"));
		assertFalse(EmailAddress.isValidEmail("ada@example"));
		assertFalse(EmailAddress.isValidEmail("ada @example.com"));
		assertFalse(EmailAddress.isValidEmail("@example.com"));
	}
}
