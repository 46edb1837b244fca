package com.privavik.pulse.client.common.collab.ui.internal;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.contrib.ui.ISupportBundleBuilder;
import com.privavik.pulse.client.contrib.ui.ISupportBundleContributor;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the support bundle artifact. Additional files can be added by
 * contributors registered at the <code>supportBundleContributor</code>
 * extension point; such a contributor class implements the
 * <code>ISupportBundleContributor</code> interface.
 * 
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SupportBundleBuilder implements ISupportBundleBuilder {

	/**
	 * String representation of date used in the creation of the directory
	 * listings.
	 */
	private static final java.text.DateFormat DATE_FORMAT = java.text.DateFormat
			.getDateTimeInstance();

	/**
	 * Current blueprint, which will be captured in the support bundle.
	 */
	private ClientBlueprint blueprint;

	/**
	 * Target file of the support bundle.
	 */
	private File targetFile;

	/**
	 * The zip output stream the entries are directed to.
	 */
	private ZipOutputStream zipOut;

	// The blueprint may be null, in which case bundle.xml leaves out the current blueprint
	// section.
	public SupportBundleBuilder(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	/**
	 * Generates the support bundle. This creates a zip file with all the
	 * information needed to diagnose various client side issues.
	 * 
	 * @param monitor
	 * @throws Exception
	 */
	public void generate(IProgressMonitor monitor) throws Exception {
		// determine the target file
		File target = new File(PulseClientPaths.getInstance()
				.getCommonBaseDirectory(), "support");
		if (!target.exists())
			target.mkdirs();

		// The name carries the local time down to the second, formatted as
		// year-month-day-hour-minute-second.
		targetFile = new File(target, "SupportBundle-"
				+ new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")
						.format(new java.util.Date()) + ".zip");

		// open the target stream
		FileOutputStream fileOut = new FileOutputStream(targetFile);
		zipOut = new ZipOutputStream(new BufferedOutputStream(fileOut));

		boolean completed = false;
		try {
			// generate the contents
			generateContents(SubMonitor.convert(monitor));
			completed = true;
		} finally {
			try {
				// finalize the target file
				if (completed)
					zipOut.close();
			} finally {
				// a partial bundle is discarded
				fileOut.close();
				if (!completed)
					targetFile.delete();
			}
		}
	}

	/**
	 * Generates the contents of the bundle.
	 * 
	 * @param monitor
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private void generateContents(SubMonitor monitor)
			throws FileNotFoundException, IOException {
		// The blueprint lookup takes 20 of the 100 units. setWorkRemaining below spreads whatever
		// remains over the later steps.
		monitor.beginTask("Generating support bundle", 100);
		PulseClientPaths paths = PulseClientPaths.getInstance();
		Set contributors = getSupportBundleContributors();
		Set blueprints = ClientBlueprintServices.getClientBlueprints(
				CommonCollabUIServices.getInstance().getUserID(),
				monitor.newChild(20));
		// The remaining work is one unit per fixed step, plus one per blueprint (each loop pass
		// calls checkAndIncrementProgress), plus one per contributor (each gets newChild(1)).
		monitor.setWorkRemaining(blueprints.size() + 15
				+ contributors.size());
		try {
			// update sites
			addDirectory(new File(paths.getConfigurationDirectory(),
					"com.privavik.pulse2.client.updatesite"), "updatesites");
			checkAndIncrementProgress(monitor);

			// update sites for P2
			addDirectory(
					new File(paths.getConfigurationDirectory(),
							"org.eclipse.equinox.p2.repository/cache"),
					"updatesites-p2");
			checkAndIncrementProgress(monitor);

			// artifact location map
			addFile(new File(paths.getCommonBaseDirectory(), "artifacts.xml"),
					"artifacts.xml");
			checkAndIncrementProgress(monitor);

			// shortcuts
			addFile(
					new File(
							paths.getCommonBaseDirectory(),
							"com.privavik.pulse.client.common.shortcut/shortcuts.properites"),
					"shortcuts.properties");
			checkAndIncrementProgress(monitor);

			// optimized mirrors
			addFile(
					new File(
							paths.getCommonBaseDirectory(),
							"com.privavik.pulse2.client.download/mirror-optimization.xml"),
					"mirror-optimization.xml");
			checkAndIncrementProgress(monitor);

			// system properties
			addStream(getSystemPropertiesAsStream(), "system.properties");
			checkAndIncrementProgress(monitor);

			// add the logs
			addDirectory(paths.getLogsDirectory(), "logs/", new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Only logs whose names start with "explorer" or "install" are taken, and lock
					// files are left out.
					return (name.startsWith("explorer") || name
							.startsWith("install"))
							&& !name.endsWith(".lck");
				}});
			checkAndIncrementProgress(monitor);

			// add pulse2.properties
			addFile(new File(paths.getCommonBaseDirectory(),
					"pulse2.properties"), "pulse2.properties");
			checkAndIncrementProgress(monitor);

			// add the directory listings for features, plugins and properties
			// dirs
			// features dir
			addDirectoryListing(
					new File(paths.getCacheBaseDirectory(), "features"),
					"features.dir.xml");
			checkAndIncrementProgress(monitor);

			// plugins dir
			addDirectoryListing(
					new File(paths.getCacheBaseDirectory(), "plugins"),
					"plugins.dir.xml");
			checkAndIncrementProgress(monitor);

			// properties dir
			addDirectoryListing(
					new File(paths.getCacheBaseDirectory(), "properties"),
					"properties.dir.xml");
			checkAndIncrementProgress(monitor);

			// the client blueprints and catalog
			File clientProvisionDir = new File(
					paths.getConfigurationDirectory(),
					"com.privavik.pulse2.client.common.provisioning");

			// catalog
			addDirectory(new File(clientProvisionDir, "catalog"), "catalog",
					true);
			checkAndIncrementProgress(monitor);

			// installs
			addDirectory(new File(clientProvisionDir, "installs"), "installs");
			checkAndIncrementProgress(monitor);

			for (Iterator i = blueprints.iterator(); i.hasNext();) {
				addClientBlueprint((ClientBlueprint)i.next());
				checkAndIncrementProgress(monitor);
			}

			// explorer workspace log
			addFile(new File(paths.getLauncherBaseDirectory(),
					"workspace/.metadata/.log"), "explorer.workspace.log");
			checkAndIncrementProgress(monitor);

			// contributors
			for (Iterator i = contributors.iterator(); i.hasNext();) {
				ISupportBundleContributor contributor = (ISupportBundleContributor) i
						.next();
				// Each contributor gets this builder and may call the public add methods. These
				// write into zipOut, which is open only during generate.
				contributor.addSupportFiles(this, monitor.newChild(1));
			}

			// add the bundle file last
			addBundleFile();
			checkAndIncrementProgress(monitor);
		} finally {
			monitor.done();
		}
	}

	/**
	 * Returns the system properties stored as a properties file.
	 * 
	 * @return stream of Java system properties
	 */
	private InputStream getSystemPropertiesAsStream() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// If storing fails, the entry holds an error message and stack trace instead of the
			// properties.
			System.getProperties().store(baos, "Java System Properties");
		} catch (IOException e) {
			PrintStream ps = new PrintStream(baos);
			ps.println("Could not write system properties.");
			e.printStackTrace(ps);
			ps.flush();
		}
		return new ByteArrayInputStream(baos.toByteArray());
	}

	/**
	 * Adds client blueprint related items to the support file.
	 * 
	 * @param blueprint
	 * @throws IOException
	 */
	private void addClientBlueprint(final ClientBlueprint blueprint)
			throws IOException {
		final String blueId = blueprint.getPrimaryID();
		final String blueDir = "blueprints/" + blueId + "/";

		// add the storage file
		File matchingFiles[] = ClientBlueprintStorage.getStorageDirectory()
				.listFiles(new FileFilter() {
					public boolean accept(File file) {
						return file.getName().startsWith(blueId);
					}
				});
		if (matchingFiles != null) {
			for (File file : matchingFiles)
				addFile(file, blueDir + file.getName());
		}

		// add the log file
		matchingFiles = PulseClientPaths.getInstance().getLogsDirectory()
				.listFiles(new FileFilter() {
					public boolean accept(File file) {
						String name = file.getName();
						// Lock files next to the profile logs are excluded.
						return name.startsWith("profile-" + blueId)
								&& !name.endsWith(".lck");
					}
				});
		if (matchingFiles != null) {
			for (File file : matchingFiles)
				addFile(file, blueDir + file.getName());
		}

		// add the blueprint configuration file
		if (blueprint.isInstalled()) {
			IProfile profile = blueprint.getProfile();
			String installFolder = profile
					.getProperty(IProfile.PROP_INSTALL_FOLDER);
			File baseFolder = new File(installFolder);
			addFile(new File(baseFolder, "configuration/config.ini"), blueDir
					+ "config.ini");

			// add the laucher ini
			String launcherIni = profile
					.getProperty("eclipse.touchpoint.launcherName")
					+ ".ini";
			addFile(new File(baseFolder, launcherIni), blueDir + launcherIni);

			// add the two most recent profile registry files
			File p2Dir = new File(PulseClientPaths.getInstance()
					.getConfigurationDirectory(), "org.eclipse.equinox.p2.engine");
			// When the p2 engine directory or this profile's registry directory is absent, no
			// registry files are added.
			if (p2Dir.exists()) {
				File profileDir = new File(p2Dir, "profileRegistry/"
						+ profile.getProfileId() + ".profile");
				if (profileDir.exists()) {
					File[] p2Files = profileDir
							.listFiles(new FileFilter() {
								public boolean accept(File file) {
									return file.getName().endsWith(".profile");
								}
							});
					if (p2Files != null) {
						// Arrays.asList is fixed-size, but it still allows the in-place sort done
						// next.
						List fileList = Arrays.asList(p2Files);
						// newest first
						Collections.sort(fileList, new Comparator<File>() {
							// The sign of the long difference is returned instead of casting it to
							// int. A cast keeps only the low 32 bits, so a gap of exactly 2^32 ms
							// would compare as equal.
							public int compare(File o1, File o2) {
								long diff = o2.lastModified()
										- o1.lastModified();
								if (diff == 0)
									return 0;
								return diff > 0 ? 1 : -1;
							}
						});
						// Only the first two files after sorting are added, which are the two
						// newest. If fewer exist, all of them are added.
						int i = 0;
						for (File file : (List<File>)fileList) {
							addFile(file, blueDir + file.getName());
							if (++i >= 2)
								break;
						}
					}
				}
			}
			
			// also add the bundles.info and platform.xml files
			File configDir = new File(baseFolder, "configuration");
			addFile(new File(configDir, "org.eclipse.equinox.simpleconfigurator/bundles.info"), blueDir + "bundles.info");
			addFile(new File(configDir, "org.eclipse.update/platform.xml"), blueDir + "platform.xml");			
		}
	}

	/**
	 * Helper to support progress monitoring and cancellation of the operation.
	 * 
	 * @param monitor
	 */
	private void checkAndIncrementProgress(SubMonitor monitor) {
		// A cancel request throws at the next step boundary and unwinds through the finally in
		// generateContents. Entries written so far remain in the stream.
		if (monitor.isCanceled())
			throw new OperationCanceledException();
		monitor.worked(1);
	}

	/**
	 * Retrieves the list of configured support bundle contributors.
	 * 
	 * @return set of all configured support bundle contributors.
	 */
	private Set<ISupportBundleContributor> getSupportBundleContributors() {
		// A HashSet gives no defined order, so contributor files appear in no fixed sequence.
		Set<ISupportBundleContributor> contributors = new HashSet<ISupportBundleContributor>();
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(
						"com.privavik.pulse.client.contrib.ui.supportBundleContributor")) {
			try {
				Object executable = element.createExecutableExtension("class");
				contributors.add((ISupportBundleContributor) executable);
			} catch (CoreException e) {
				// cannot be instantiated, no contribution, but we don't stop
				// here
			}
		}
		return contributors;
	}

	/**
	 * Adds an XML entry named fileName to the bundle listing the children of
	 * the directory.
	 * 
	 * @param directory
	 *            directory whose contents will be listed.
	 * @param fileName
	 *            name of the entry to be used in zip output
	 * @throws IOException
	 */
	public void addDirectoryListing(File directory, String fileName)
			throws IOException {
		// A missing directory produces no entry at all, not an empty listing.
		if (!directory.isDirectory())
			return;

		Document document = createDocument("directory");
		Element root = document.getDocumentElement();
		root.setAttribute("path", directory.getAbsolutePath());

		File children[] = directory.listFiles();
		for (File child : children) {
			if (child.isDirectory()) {
				Element element = MaynstallElements.createElement(root,
						"directory");
				// Directories are recorded by absolute path and files by name only. Files also
				// carry a formatted timestamp and their length in bytes.
				element.setAttribute("name", child.getAbsolutePath());
				// list() returns null when the child cannot be read. The count is then reported as
				// "0".
				String[] entries = child.list();
				element
						.setAttribute(
								"childrenCount",
								entries != null ? String.valueOf(entries.length)
										: "0");
			} else {
				Element element = MaynstallElements
						.createElement(root, "file");
				element.setAttribute("name", child.getName());
				element.setAttribute("lastModified", DATE_FORMAT
						.format(new java.util.Date(child.lastModified())));
				element.setAttribute("size", String.valueOf(child.length()));
			}
		}
		ByteArrayInputStream in = new ByteArrayInputStream(
				MaynstallElements.getElementAsString(root).getBytes());
		addStream(in, fileName);
	}

	/**
	 * Creates an empty document with a root element named rootName.
	 * 
	 * @param rootName
	 * @return newly created document.
	 * @throws IOException
	 */
	private Document createDocument(String rootName) throws IOException {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document document = builder.newDocument();
			document.appendChild(document.createElement(rootName));
			return document;
		} catch (Exception e) {
			// Parser setup failures are wrapped so callers handle only IOException. The original
			// failure is kept as the cause.
			IOException io = new IOException();
			io.initCause(e);
			throw io;
		}
	}

	/**
	 * Returns a set of installed profiles. This set only contains Pulse related
	 * profiles.
	 * 
	 * @return set of IProfile objects.
	 */
	private Set<IProfile> getInstalledProfiles() {
		Set<IProfile> result = new HashSet<IProfile>();
		IProfile[] profiles = CommonCollabUIActivator.getService(
				IProfileRegistry.class).getProfiles();
		for (IProfile profile : profiles) {
			String blueId = profile.getProperty("pulse.blueprintid");
			if (blueId != null && blueId.length() > 0)
				result.add(profile);
		}
		return result;
	}

	/**
	 * Copies a directory to the zip file
	 * 
	 * @param directory
	 * @param entryName
	 *            name of the entry to be used in zip output
	 * @throws IOException
	 */
	public void addDirectory(File directory, String entryName,
			FilenameFilter filenameFilter) throws IOException {
		addDirectory(directory, entryName, false, filenameFilter);
	}

	/**
	 * Copies a directory to the zip file
	 * 
	 * @param directory
	 * @param entryName
	 *            name of the entry to be used in zip output
	 * @throws IOException
	 */
	public void addDirectory(File directory, String entryName)
			throws IOException {
		addDirectory(directory, entryName, false);
	}

	/**
	 * Copies a directory to the zip file
	 * 
	 * @param directory
	 * @param entryName
	 *            name of the entry to be used in zip output
	 * @param recursive
	 *            directory and its children added if true.
	 * @throws IOException
	 */
	public void addDirectory(File directory, String entryName, boolean recursive)
			throws IOException {
		addDirectory(directory, entryName, recursive, null);
	}
	
	/**
	 * Copies a directory to the zip file
	 * 
	 * @param directory
	 * @param entryName
	 *            name of the entry to be used in zip output
	 * @param recursive
	 *            directory and its children added if true.
	 * @throws IOException
	 */
	public void addDirectory(File directory, String entryName, boolean recursive, FilenameFilter filenameFilter)
			throws IOException {
		if (!directory.isDirectory()) {
			return;
		}

		// Entry names are normalised to end with a slash, so "catalog" and "logs/" both yield
		// "name/child". The recursive call's added slash is then not doubled.
		if (!entryName.endsWith("/"))
			entryName += '/';

		// A null filter lists every child. The recursive call passes no filter, so the filter
		// applies only to the top level.
		for (File child : directory.listFiles(filenameFilter)) {
			String path = entryName + child.getName();
			if (child.isDirectory()) {
				// Without recursion, subdirectories are skipped entirely and only plain files at
				// this level are copied.
				if (recursive)
					addDirectory(child, path + "/", true);
			} else
				addFile(child, path);
		}
	}

	/**
	 * Copies a file to the zip file
	 * 
	 * @param file
	 * @param entryName
	 *            name of the entry to be used in zip output
	 * @throws IOException
	 */
	public void addFile(File file, String entryName) throws IOException {
		// Missing or non-regular files are skipped without error, so optional locations need no
		// existence check by callers.
		if (!file.isFile())
			return;
		ZipEntry entry = new ZipEntry(entryName);
		// The declared size must equal the bytes written before closeEntry. For a deflated entry,
		// ZipOutputStream throws a ZipException at closeEntry when they differ.
		entry.setSize(file.length());
		entry.setTime(file.lastModified());
		zipOut.putNextEntry(entry);
		BufferedInputStream source = new BufferedInputStream(new FileInputStream(file));
		try {
			StreamServices.copy(source, zipOut);
		} catch( IOException e) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			ps.println("Contents could not be read.");
			e.printStackTrace(ps);
			ps.flush();
			StreamServices.copy(new ByteArrayInputStream(baos.toByteArray()), zipOut);
		}
		source.close();
		zipOut.closeEntry();
	}

	/**
	 * Copies an input stream to the zip file
	 * 
	 * @param in
	 *            stream to be copied
	 * @param entryName
	 *            name of the entry to be used in zip output
	 * @throws IOException
	 */
	public void addStream(InputStream in, String entryName) throws IOException {
		ZipEntry entry = new ZipEntry(entryName);
		// Streams have no file timestamp, so the entry is stamped with the current time.
		entry.setTime(System.currentTimeMillis());
		zipOut.putNextEntry(entry);
		// The stream is read to its end here but not closed.
		StreamServices.copy(in, zipOut);
		zipOut.closeEntry();
	}

	/**
	 * Adds a descriptor file for this bundle, describing the current
	 * blueprint and the important paths.
	 * 
	 * @throws IOException
	 */
	private void addBundleFile() throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<bundle version=\"1.0.0\">");
		// With no current blueprint, the currentBlueprint element is omitted and only the paths
		// are written.
		if (blueprint != null) {
			sb.append("\t<currentBlueprint primaryId=\"")
					.append(blueprint.getPrimaryID()).append("\" userId=\"")
					.append(blueprint.getUserID()).append("\">\n");
			// getRepresentedIDs is treated as a SortedSet, so the IDs are written in sorted order.
			for (String representedId : blueprint.getRepresentedIDs())
				sb.append("\t\t<representedId value=\"")
						.append(representedId).append("\"/>\n");
			sb.append("\t</currentBlueprint>\n");
		}

		Map<String, File> paths = getImportantPaths();
		// A TreeMap iterates in key order, so the paths appear alphabetically. A null location is
		// written as an empty attribute.
		for (String key : paths.keySet()) {
			sb.append("\t<path name=\"").append(key).append("\" location=\"");
			File path = paths.get(key);
			sb.append(path == null ? "" : path);
			sb.append("\"/>\n");
		}

		sb.append("</bundle>");

		ByteArrayInputStream in = new ByteArrayInputStream(
				sb.toString().getBytes());
		addStream(in, "bundle.xml");
	}

	/**
	 * Returns a map of all important locations on the machine.
	 * 
	 * @return map from logical name to possible location.
	 */
	private Map<String, File> getImportantPaths() {
		Map<String, File> paths = new TreeMap<String, File>();
		PulseClientPaths pcPaths = PulseClientPaths.getInstance();
		paths.put("baseDirectory", pcPaths.getBaseDirectory());
		paths.put("commonBaseDirectory", pcPaths.getCommonBaseDirectory());
		paths.put("configurationDirectory", pcPaths.getConfigurationDirectory());
		paths.put("launcherBaseDirectory", pcPaths.getLauncherBaseDirectory());
		paths.put("locatorFile", pcPaths.getLocatorFile());
		paths.put("logsDirectory", pcPaths.getLogsDirectory());
		paths.put("profilesBaseDirectory", pcPaths.getProfilesBaseDirectory());
		paths.put("sharedCacheDirectory", pcPaths.getSharedCacheDirectory());
		return paths;
	}

	/**
	 * Returns the target file selected for this bundle.
	 * 
	 * @return the target file selected for this bundle.
	 */
	public File getTargetFile() {
		// Null until generate has chosen the target file.
		return targetFile;
	}

}
