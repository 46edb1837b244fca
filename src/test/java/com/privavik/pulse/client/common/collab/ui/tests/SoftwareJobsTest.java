/*
 * Runs the Software tab scenarios through EquinoxHarness in the @Order sequence: browsing and
 * search, then removal, sharing, version constraints, update sites and updates, and last recording
 * catalog software. The thirteenth test also starts a local HTTP server over stubs/updatesite. It
 * hands that server's address, and the address of a port with no server, to the scenarios through
 * system properties.
 */
package com.privavik.pulse.client.common.collab.ui.tests;

import com.privavik.pulse.client.common.collab.ui.tests.inside.SoftwareScenarios;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Software tab jobs, from the start, against the stand-in server and the shipped update site; in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SoftwareJobsTest {

	/**
	 * Called once after all tests, not between them.
	 */
	@AfterAll
	static void stopPlatform() throws Exception {
		EquinoxHarness.stop();
	}

	@Test
	@Order(1)
	void browsesTheCatalogAndTheSites() throws Exception {
		EquinoxHarness.runScenario(SoftwareScenarios.OpenSoftwareTab.class);
		EquinoxHarness.runScenario(SoftwareScenarios.Browse.class);
		EquinoxHarness.runScenarioAfterIdle(SoftwareScenarios.PublicSiteLoaded.class);
	}

	@Test
	@Order(2)
	void searchesTheLists() throws Exception {
		EquinoxHarness.runScenario(SoftwareScenarios.Search.class);
		EquinoxHarness.runScenarioAfterIdle(SoftwareScenarios.SearchApplied.class);
		EquinoxHarness.runScenarioAfterIdle(SoftwareScenarios.SearchCleared.class);
	}

	@Test
	@Order(3)
	void removesSoftwareWithWhatNeedsIt() throws Exception {
		EquinoxHarness.runScenario(SoftwareScenarios.Remove.class);
	}

	@Test
	@Order(4)
	void addsCatalogSoftwareWithTheRelatedSoftwareTicked() throws Exception {
		EquinoxHarness.runScenario(SoftwareScenarios.AddWithRelated.class);
	}

	@Test
	@Order(5)
	void sharesSoftwareWithWhatItImplies() throws Exception {
		EquinoxHarness.runScenario(SoftwareScenarios.Share.class);
	}

	@Test
	@Order(6)
	void stopsSharingSoftwareWithItsRelatedSoftware() throws Exception {
		EquinoxHarness.runScenario(SoftwareScenarios.StopSharing.class);
	}

	@Test
	@Order(7)
	void viewsDetailsAndUnticksRelatedSoftware() throws Exception {
		EquinoxHarness.runScenario(SoftwareScenarios.ViewDetails.class);
	}

	@Test
	@Order(8)
	void constrainsTheVersionOfACapability() throws Exception {
		EquinoxHarness.runScenario(SoftwareScenarios.ConstrainVersion.class);
	}

	@Test
	@Order(9)
	void listsTheUpdateSitesOfSoftware() throws Exception {
		EquinoxHarness.runScenario(SoftwareScenarios.SoftwareUpdateSites.class);
	}

	@Test
	@Order(10)
	void addsAnUpdateSite() throws Exception {
		EquinoxHarness.runScenario(SoftwareScenarios.AddUpdateSite.class);
	}

	@Test
	@Order(11)
	void editsAnUpdateSite() throws Exception {
		EquinoxHarness.runScenario(SoftwareScenarios.EditUpdateSite.class);
	}

	@Test
	@Order(12)
	void offersAndInstallsASoftwareUpdate() throws Exception {
		EquinoxHarness.runScenario(SoftwareScenarios.SoftwareUpdates.class);
		// The three checks run after SoftwareUpdates in the listed order: no update outside the
		// range, then the update offered, then the update installed.
		EquinoxHarness.runScenarioAfterIdle(SoftwareScenarios.NoUpdateOutsideTheRange.class);
		EquinoxHarness.runScenarioAfterIdle(SoftwareScenarios.UpdateOffered.class);
		EquinoxHarness.runScenarioAfterIdle(SoftwareScenarios.UpdateInstalled.class);
	}

	@Test
	@Order(13)
	void addsAnHttpUpdateSiteAndShowsTheErrorOfADeadOne() throws Exception {
		// Port 0 lets the system pick a free loopback port, read back below; a backlog of 0 takes
		// the system default.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> { // serves stubs/updatesite
			// The request path is resolved under stubs/updatesite, relative to the working
			// directory; for example, /content.xml reads stubs/updatesite/content.xml.
			Path file = Path.of("stubs/updatesite", exchange.getRequestURI().getPath());
			// Anything that is not a regular file, such as a directory or a missing path, gets no
			// body and becomes a 404.
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			// A length of -1 sends no body. It is used for a 404 and for HEAD, which still get the
			// status, while a GET for a file gets the file's length.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : body.length);
			if (body != null && !head)
				exchange.getResponseBody().write(body);
			// Closing ends the exchange, for every status.
			exchange.close();
		});
		site.start();
		// Binding port 0 finds a free port, and the socket closes at the end of this block, so the
		// URL names a port with no server behind it.
		try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
			System.setProperty("collab.dead.site", "http://127.0.0.1:" + free.getLocalPort() + "/");
		}
		// The live server's actual port goes into this property.
		System.setProperty("collab.http.site", "http://127.0.0.1:" + site.getAddress().getPort() + "/");
		try {
			EquinoxHarness.runScenario(SoftwareScenarios.AddHttpUpdateSite.class);
			EquinoxHarness.runScenarioAfterIdle(SoftwareScenarios.HttpSitesLoaded.class);
		} finally {
			// Stopped with no delay, even if a scenario fails.
			site.stop(0);
		}
	}

	@Test
	@Order(14)
	void recordsCatalogSoftwareInTheInstallation() throws Exception {
		EquinoxHarness.runScenario(SoftwareScenarios.InstallCatalogSoftware.class);
		EquinoxHarness.runScenarioAfterIdle(SoftwareScenarios.CatalogSoftwareRecorded.class);
	}
}
