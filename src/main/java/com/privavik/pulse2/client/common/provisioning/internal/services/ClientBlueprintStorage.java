package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The client's own copy of each profile: one XML file per profile and user (the storage form of
 * {@link ClientBlueprint#toXML(Element)}), named {@code <primaryID>.user<userID>.xml}, in
 * {@code <configuration>/com.privavik.pulse2.client.common.provisioning/blueprints}. It holds
 * what the server last confirmed, the changes not yet synced and what is installed.
 */
public class ClientBlueprintStorage {

	private static final Logger LOG = Logger.getLogger(ClientBlueprintStorage.class.getName());

	private ClientBlueprintStorage() {
	}

	/** The folder of the stored profiles; it may not exist yet. */
	public static File getStorageDirectory() {
		return new File(new File(PulseClientPaths.getInstance().getConfigurationDirectory(),
				"com.privavik.pulse2.client.common.provisioning"), "blueprints"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static File getFile(String primaryID, int userID) {
		return new File(getStorageDirectory(), primaryID + suffix(userID));
	}

	private static String suffix(int userID) {
		return ".user" + userID + ".xml"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Writes the profile's file, replacing the one before. */
	public static void save(ClientBlueprint blueprint) throws IOException {
		Document document = ClientBlueprint.newDocument();
		Element profile = document.createElement("profile"); //$NON-NLS-1$
		document.appendChild(profile);
		blueprint.toXML(profile);
		File directory = getStorageDirectory();
		directory.mkdirs();
		File temp = File.createTempFile("profile", ".tmp", directory); //$NON-NLS-1$ //$NON-NLS-2$
		try (OutputStream out = Files.newOutputStream(temp.toPath())) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2"); //$NON-NLS-1$ //$NON-NLS-2$
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} catch (TransformerException e) {
			temp.delete();
			throw new IOException("Could not write profile " + blueprint.getPrimaryID(), e); //$NON-NLS-1$
		}
		Files.move(temp.toPath(), getFile(blueprint.getPrimaryID(), blueprint.getUserID()).toPath(),
				StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** The stored profiles of the user; a file that cannot be read is logged and skipped. */
	public static List<ClientBlueprint> load(int userID) {
		List<ClientBlueprint> result = new ArrayList<ClientBlueprint>();
		File[] files = getStorageDirectory().listFiles();
		if (files == null)
			return result;
		for (File file : files) {
			if (!file.getName().endsWith(suffix(userID)))
				continue;
			try {
				Element profile = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
				result.add(ClientBlueprint.fromXML(profile, userID));
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Could not read the stored profile " + file, e); //$NON-NLS-1$
			}
		}
		return result;
	}

	/** Deletes the file of the profile stored for the user, if there is one. */
	public static void delete(String primaryID, int userID) {
		getFile(primaryID, userID).delete();
	}
}
