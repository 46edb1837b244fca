/*
 * Checks PulseURIUtil.normalize on strings and URIs, and isRemote on two sites.
 */
package com.privavik.pulse.client.common.collab.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.common.util.PulseURIUtil;

import java.net.URI;

import org.junit.jupiter.api.Test;

/** Two spellings of one update site normalize to one string, without decoding; local sites are not remote. */
class PulseURIUtilTest {

	@Test
	void spellingsOfOneSiteAreEqual() {
		// Scheme and host are lowercased and the trailing slash is dropped, while the path keeps
		// its case.
		assertEquals("http://host.example/site", PulseURIUtil.normalize("HTTP://Host.Example/site/"));
		assertEquals("file:/tmp/site", PulseURIUtil.normalize("file:///tmp/site/"));
		assertEquals(URI.create("http://host.example"), PulseURIUtil.normalize(URI.create("http://host.example/")));
	}

	@Test
	void typedTextIsNotDecoded() {
		assertEquals("http://host/a%20b", PulseURIUtil.normalize("http://host/a%20b"));
		// Only the scheme is lowercased here, and the slash after ! stays.
		assertEquals("jar:file:/a.zip!/", PulseURIUtil.normalize("JAR:file:/a.zip!/"));
	}

	@Test
	void onlySitesWithAHostOtherThanFilesAreRemote() {
		assertTrue(PulseURIUtil.isRemote(URI.create("https://host/site")));
		// A file URI has no host, so it is not remote.
		assertFalse(PulseURIUtil.isRemote(URI.create("file:/tmp/site")));
	}
}
