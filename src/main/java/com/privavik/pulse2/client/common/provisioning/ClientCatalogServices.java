package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.RemoteCoreException;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * The software catalog of each realm. The first request for a realm in the life of the program
 * asks the server for it (action getCatalog, attribute realm, answered with
 * {@code <data><catalog/></data>}, the form {@link ClientCatalog} reads) and keeps a copy in
 * {@code <configuration>/com.privavik.pulse2.client.common.provisioning/catalog/realm<ID>.xml};
 * when the server cannot give it, that copy is used. The catalog is then kept for later
 * requests.
 */
public class ClientCatalogServices {

	private static final Logger LOG = Logger.getLogger(ClientCatalogServices.class.getName());
	private static final String PLUGIN_ID = "com.privavik.pulse.client.common.collab.ui"; //$NON-NLS-1$

	/** By realm id, the catalog read in this program. */
	private static final Map<Integer, ClientCatalog> catalogs = new HashMap<Integer, ClientCatalog>();

	private ClientCatalogServices() {
	}

	/**
	 * The catalog of the realm, never null.
	 *
	 * @throws CoreException when neither the server nor the client's copy can give it
	 */
	public static synchronized ClientCatalog getCatalog(int realmID) throws CoreException {
		ClientCatalog catalog = catalogs.get(realmID);
		if (catalog != null)
			return catalog;
		try {
			Element element = fetch(realmID);
			catalog = read(element, "The server sent a catalog that cannot be read"); //$NON-NLS-1$
			store(realmID, element);
		} catch (CoreException e) {
			File file = getCacheFile(realmID);
			if (!file.isFile())
				throw e;
			LOG.log(Level.INFO, "Using the stored catalog of realm " + realmID + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			Element element;
			try {
				element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			} catch (Exception readFailure) {
				throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Could not read the stored catalog " + file, readFailure)); //$NON-NLS-1$
			}
			catalog = read(element, "The stored catalog " + file + " cannot be read"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catalogs.put(realmID, catalog);
		return catalog;
	}

	/** The catalog of the profile's realm. */
	public static ClientCatalog getCatalogForBlueprint(ClientBlueprint blueprint) throws CoreException {
		return getCatalog(blueprint.getRealmID());
	}

	/** The folder of the stored catalogs; it may not exist yet. */
	public static File getStorageDirectory() {
		return new File(new File(PulseClientPaths.getInstance().getConfigurationDirectory(),
				"com.privavik.pulse2.client.common.provisioning"), "catalog"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static File getCacheFile(int realmID) {
		return new File(getStorageDirectory(), "realm" + realmID + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static ClientCatalog read(Element element, String failure) throws CoreException {
		try {
			return new ClientCatalog(element);
		} catch (IllegalArgumentException e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, failure, e));
		}
	}

	/** The catalog element of the server's answer; a refusal or a failure to reach it is a CoreException. */
	private static Element fetch(int realmID) throws CoreException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("getCatalog"); //$NON-NLS-1$
		request.getRequestData().setAttribute("realm", String.valueOf(realmID)); //$NON-NLS-1$
		try {
			MaynstallActionResponse response = request.execute();
			if (response.isError())
				throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "The server refused the catalog of realm " //$NON-NLS-1$
						+ realmID + ": " + response.getErrorMessage())); //$NON-NLS-1$
			Element catalog = response.getResponseData() != null
					? MaynstallElements.findFirstChild(response.getResponseData(), "catalog") : null; //$NON-NLS-1$
			if (catalog == null)
				throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "The server sent no catalog of realm " + realmID)); //$NON-NLS-1$
			return catalog;
		} catch (RemoteCoreException e) {
			throw new CoreException(e.getStatus());
		} catch (IOException | HttpErrorResponse e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Could not reach the server for the catalog of realm " //$NON-NLS-1$
					+ realmID, e));
		}
	}

	/** Writes the client's copy of the realm's catalog; a failure is logged. */
	private static void store(int realmID, Element catalog) {
		File directory = getStorageDirectory();
		directory.mkdirs();
		File temp = null;
		try {
			temp = File.createTempFile("catalog", ".tmp", directory); //$NON-NLS-1$ //$NON-NLS-2$
			try (OutputStream out = Files.newOutputStream(temp.toPath())) {
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
				transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
				transformer.transform(new DOMSource(catalog), new StreamResult(out));
			}
			Files.move(temp.toPath(), getCacheFile(realmID).toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException | TransformerException e) {
			if (temp != null)
				temp.delete();
			LOG.log(Level.WARNING, "Could not store the catalog of realm " + realmID, e); //$NON-NLS-1$
		}
	}
}
