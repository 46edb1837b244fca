/*
 * Provides a workbench action that saves the current blueprint as a .oneinstall XML lineup file.
 * run() turns away anonymous or placeholder users and proposes a file in the "oneinstall" folder,
 * named from the branding title. It then reopens the dialog until the user confirms an overwrite
 * or leaves, and schedules a background job. The job allocates a GUID, calls createLineup to turn
 * the blueprint's merged requirements and target platforms into XML, writes the file, and then
 * opens it on the UI thread. run() reads the blueprint field, so setBlueprint has to be called
 * first.
 */
package com.privavik.pulse.client.common.collab.ui.actions;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.shortcut.ShortcutActivator;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.client.common.provisioning.blueprint.EnvironmentChoice;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintRequirementFacade;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("restriction")
public class GenerateOneInstallLineupAction extends Action {

	/**
	 * SimpleDateFormat is not thread-safe, so every use goes through synchronized (FORMAT) in
	 * createLineup. The quoted 'v' is a literal, followed by twelve digits running from year down
	 * to minute.
	 */
	private static final DateFormat FORMAT = new SimpleDateFormat(
			"'v'yyyyMMddHHmm");
	/**
	 * Set through setBlueprint and read by run() when it builds the default file name and starts
	 * the job.
	 */
	protected ClientBlueprint blueprint;

	public GenerateOneInstallLineupAction() {
		super(
				"Create OneInstall Lineup",
				CommonCollabUIActivator
						.getImageDescriptor("/icons/actions16/oneinstall_lineup.png"));
	}

	@Override
	public void run() {
		ClientUser user = CommonCollabUIServices.getInstance().getUser();
		// A registered identity is required before a lineup can be saved and shared, so both kinds
		// of unregistered user only get an information dialog.
		if (user.isAnonymous() || user.isPlaceholder()) {
			MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Not Available", "To save this configuration as a .oneinstall file, you must first Login or Register.  To do so, use the Collaboration > Team of One option to switch into a registered state.  Once done, you'll be able to share this configuration via a .oneinstall file with your peers.");
			return;
		}
		File outputDir = new File(PulseClientPaths.getInstance()
				.getCommonBaseDirectory(), "oneinstall");
		// The result of mkdirs is ignored; an existing folder is fine, and a failure only shows up
		// later when the file is written.
		outputDir.mkdirs();
		File targetFile = new File(outputDir, makeFilenameFor(blueprint
				.getBranding()) + ".oneinstall");
		GenerateOneInstallLineupDialog dlg = new GenerateOneInstallLineupDialog(
				targetFile);
		int ret = dlg.open();
		// 99: the dialog reports that the chosen file already exists
		while (ret == 99) {
			// Confirming turns the result into OK_ID and ends the loop. Declining reopens the
			// dialog, which may report an existing file again.
			if (MessageDialog
					.openConfirm(PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell(),
							"Overwrite file",
							"The specified .oneinstall file already exist, do you want to overwrite the file")) {
				ret = IDialogConstants.OK_ID;
			} else {
				ret = dlg.open();
			}
		}
		// Cancel or any other return code ends the action without scheduling anything.
		if (ret != IDialogConstants.OK_ID)
			return;

		Job generateLineupJob = new CreateLineupJob(blueprint, dlg
				.getPathToFile());
		// setUser(true) marks the job as started by the user, so the workbench shows its progress
		// to the user.
		generateLineupJob.setUser(true);
		generateLineupJob.schedule();
	}

	/**
	 * Keeps letters, digits and dots, and collapses each run of other characters into one
	 * underscore, with leading runs dropped. For example, "My App (v2)" becomes "My_App_v2_": the
	 * space and "(" give one underscore, and the trailing ")" still adds one. An empty title gives
	 * just ".oneinstall".
	 */
	private String makeFilenameFor(ClientBlueprintBranding blueprintTitle) {
		StringBuffer result = new StringBuffer();
		boolean separator = false;
		for (char c : blueprintTitle.getTitle().trim().toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == '.') {
				separator = false;
				result.append(c);
			} else {
				if (!separator && result.length() > 0) {
					result.append("_");
				}
				separator = true;
			}
		}
		return result.toString();
	}

	/**
	 * Runs the GUID request, the XML generation and the file write off the UI thread, since all
	 * three can block.
	 */
	private static final class CreateLineupJob extends Job {

		private ClientBlueprint blueprint;
		private File targetFile;

		private CreateLineupJob(ClientBlueprint blueprint, File targetFile) {
			super("Creating lineup for this software...");
			this.blueprint = blueprint;
			this.targetFile = targetFile;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Five units in total: three are reported after the GUID allocation and two after the
			// file is written.
			monitor.beginTask("Creating lineup...", 5);
			try {
				String guid = GUIDAllocationService.allocateGUIDForLineup();
				monitor.worked(3);
				File lineup = createLineup(blueprint, guid, targetFile);
				Logger.getLogger(GenerateOneInstallLineupAction.class.getName())
						.log(Level.INFO,
								"Created lineup for configuration at " + lineup);
				monitor.worked(2);
				// syncExec runs the runnable on the display thread and waits for it, so the job
				// does not finish before the opened file has been handed over.
				Display.getDefault().syncExec(
						new OpenInstallerXMLRunnable(lineup));
				monitor.done();
				return Status.OK_STATUS;
			} catch (Exception e) {
				Logger
						.getLogger(GenerateOneInstallLineupAction.class.getName())
						.log(Level.WARNING,
								"Unable to create OneInstall lineup", e);
				return new Status(IStatus.ERROR,
						"com.privavik.pulse.client.common.collab.ui", 0,
						"Unable to create OneInstall lineup", e);
			}
		}

	}

	/**
	 * Collects XML entries keyed by requirement, adds any update sites the catalog software needs
	 * that the blueprint does not already list, then writes the root element, its platforms and
	 * the entries to the file. It returns the file it was given.
	 */
	protected static File createLineup(ClientBlueprint blueprint, String guid,
			File file) throws Exception {
		ClientCatalog siteCatalog = null;
		SortedSet<ClientBlueprintRequirement> reqs = blueprint
				.getMergedRequirements(false);
		// A TreeMap sorts the output by the requirements' ordering. Keys that compare as equal
		// keep a single entry, and the last tag put for them wins.
		SortedMap<ClientBlueprintRequirement, String> entries = new TreeMap<ClientBlueprintRequirement, String>();
		Set<URI> availableSites = new HashSet<URI>();
		Set<URI> referencedSites = new HashSet<URI>();
		// The instanceof tests are separate ifs, not else-ifs, so an entry matching several types
		// is handled by every matching branch.
		for (ClientBlueprintRequirement entry : reqs) {
			if (entry instanceof ClientBlueprintBranding) {
				// The branding is cloned so that clearing the catalog, audience and provider
				// fields does not change the blueprint's own requirement.
				ClientBlueprintBranding requirement = (ClientBlueprintBranding) entry
						.clone();
				requirement.setAudience(null);
				requirement.setCatalogDefinedID(null);
				requirement.setCatalogDefinedRealmID(null);
				requirement.setExcludedLicenses(null);
				requirement.setGroupName(null);
				requirement.setProgramGroupName(null);
				requirement.setProvider(null);
				entries.put(requirement, "branding");
			}
			if (entry instanceof ClientBlueprintRelatedSoftware) {
				ClientBlueprintRelatedSoftware related = (ClientBlueprintRelatedSoftware) entry;
				// Related software is written as a bare capability carrying only its namespace and
				// name.
				ClientBlueprintRequiredCapability requirement = new ClientBlueprintRequiredCapability();
				requirement.setNamespace(related.getNamespace());
				requirement.setName(related.getName());
				entries.put(requirement, "requirement");
			}
			if (entry instanceof ClientBlueprintRequiredCapability) {
				entries.put(entry, "requirement");
			}
			if (entry instanceof ClientBlueprintRequiredSoftware) {
				ClientBlueprintRequiredSoftware reqSoftware = (ClientBlueprintRequiredSoftware) entry;
				ClientCatalogSoftware catalogEntry = null;
				try {
					// A matching entry from the installed meta is tried first. Any exception there
					// is swallowed, so the catalog lookup takes over.
					IClientBlueprintMeta installed = blueprint.getInstalledMeta();
					if (installed!=null) {
						for (ClientBlueprintRequirement installedReq : installed.getMergedRequirements(false)) {
							if (installedReq instanceof ClientBlueprintRequiredSoftware) {
								ClientBlueprintRequiredSoftware installedCapability = (ClientBlueprintRequiredSoftware) installedReq;
								if (installedCapability.getCatalogSoftwareID() == reqSoftware.getCatalogSoftwareID()) {
									catalogEntry = installedCapability.retrieveSoftwareFromResolve();
									break;
								}
							}
						}
					}
				} catch (Exception ex) {
					// ignored; the catalog lookup below is used instead
				}
				if (catalogEntry == null) {
					// The catalog is fetched lazily, at most once per call, and reused for later
					// required-software entries.
					if (siteCatalog == null)
						siteCatalog = ClientCatalogServices.getCatalogForBlueprint(blueprint);
					catalogEntry = siteCatalog.getSoftwareByID(reqSoftware
							.getCatalogSoftwareID(), true);
				}
				// Required software is not written as itself. Each required capability of its
				// catalog entry becomes a separate requirement element.
				for (ClientCatalogSoftwareRequiredCapability capability : catalogEntry
						.getRequiredCapabilities()) {
					ClientBlueprintRequiredCapability requirement = new ClientBlueprintRequiredCapability();
					requirement.setFilter(capability.getFilter());
					requirement.setName(capability.getName());
					requirement.setNamespace(capability.getNamespace());
					// A null range is replaced by VersionRange.emptyRange, so every capability
					// element carries a range.
					if (capability.getOmniRange() != null) {
						requirement.setOmniRange(capability.getOmniRange());
					} else {
						requirement.setOmniRange(VersionRange.emptyRange);
					}
					entries.put(requirement, "requirement");
				}
				// Sites are only collected here. They are added after the loop, once every site
				// the blueprint lists is known.
				availableSites.addAll(catalogEntry.getUpdateSiteURIs());
			}
			if (entry instanceof ClientBlueprintTouchpointData) {
				entries.put(entry, "touchpoint");
			}
			if (entry instanceof ClientBlueprintUpdateSite) {
				// The URI is normalized so that it compares equal to the normalized catalog sites
				// checked after the loop.
				referencedSites.add(PulseURIUtil.normalize(((ClientBlueprintUpdateSite)entry).getUpdateSiteURI()));
				entries.put(entry, "site");
			}
			if (entry instanceof ClientBlueprintWorkspaceConfiguration) {
				entries.put(entry, "workspace");
			}
			if (entry instanceof ClientBlueprintProperties) {
				// The clone drops the two internal keys without touching the blueprint. If nothing
				// is left, no properties element is written.
				ClientBlueprintProperties properties = (ClientBlueprintProperties) entry.clone();
				properties.removeProperty("com.privavik.pulse.common.bypass.freelance.enforcement");
				properties.removeProperty("com.privavik.pulse.common.blueprint.resolve.options");
				if (!properties.isEmpty())
					entries.put(properties, "properties");
			}
		}
		for (URI site : availableSites) {
			// Catalog URIs are normalized before the check, so two spellings of the same site
			// produce only one site entry.
			site = PulseURIUtil.normalize(site);
			if (referencedSites.contains(site))
				continue;
			referencedSites.add(site);

			ClientBlueprintUpdateSite updateSite = new ClientBlueprintUpdateSite();
			// The alias is the unencoded URI string, and the added site serves both metadata and
			// artifacts.
			updateSite.setAlias(URIUtil.toUnencodedString(site));
			updateSite.setArtifacts(true);
			updateSite.setMetadata(true);
			updateSite.setUpdateSiteURI(site);
			entries.put(updateSite, "site");
		}

		Document doc = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument();
		Element root = doc.createElement("oneinstall");
		doc.appendChild(root);
		root.setAttribute("compatibility", "1");
		root.setAttribute("guid", guid);
		String internalVersion;
		// Locks the shared formatter because several jobs may create lineups at the same time.
		synchronized (FORMAT) {
			internalVersion = FORMAT.format(new Date());
		}
		// This gives "1.0.0." followed by the formatted stamp, e.g. "1.0.0.v" plus twelve digits.
		root.setAttribute("internal-version", "1.0.0." + internalVersion);
		root.setAttribute("public-version", "1.0");
		Element platforms = doc.createElement("platforms");
		root.appendChild(platforms);
		for (EnvironmentChoice os : getEnvironmentChoices(blueprint, blueprint
				.getPropertyScope())) {
			Dictionary<String, ?> dict = dictionaryFromString(os.getTarget());
			boolean hasWs = false;
			String name;
			// An os other than macosx or win32 becomes "linux". Only mac elements get a ws
			// attribute.
			if ("macosx".equals(dict.get("osgi.os"))) {
				name = "mac";
				hasWs = true;
			} else if ("win32".equals(dict.get("osgi.os"))) {
				name = "windows";
			} else {
				name = "linux";
			}
			Element element = doc.createElement(name);
			element.setAttribute("arch", (String) dict.get("osgi.arch"));
			if (hasWs)
				element.setAttribute("ws", (String) dict.get("osgi.ws"));
			platforms.appendChild(element);
		}
		for (Map.Entry<ClientBlueprintRequirement, String> entry : entries
				.entrySet()) {
			serialize(root, entry.getKey(), entry.getValue());
		}

		// The writer is UTF-8 whatever the platform default. The finally block closes it even when
		// the transform fails.
		OutputStreamWriter writer = new OutputStreamWriter(
				new FileOutputStream(file), "UTF-8");
		try {
			Source source = new DOMSource(doc);
			Result result = new StreamResult(writer);
			Transformer xformer = TransformerFactory.newInstance()
					.newTransformer();
			xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// indent-amount is an Apache XSLT-specific output key that sets four-space
			// indentation.
			xformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "4");
			xformer.transform(source, result);
		} finally {
			writer.close();
		}

		return file;
	}

	/**
	 * Builds the target list from the comma-separated resolve-options property, expanding each
	 * spec through TargetResolutionEnvironment and keeping only targets that match the blueprint's
	 * filter. Any os absent from those choices gets built-in default targets. For example, options
	 * naming only win32 leave the win32 defaults out but add the three mac and two linux defaults.
	 */
	public static List<EnvironmentChoice> getEnvironmentChoices(
			ClientBlueprint blueprint, PropertyScope scope) {
		List<EnvironmentChoice> result;
		result = new ArrayList<EnvironmentChoice>();
		ClientBlueprintProperties props = blueprint
				.getMergedRequirement(ClientBlueprintProperties.class);
		Set<String> oses = new HashSet<String>();
		if (props != null) {
			String resolveOptions = props
					.getProperty("com.privavik.pulse.common.blueprint.resolve.options");
			if (resolveOptions != null && resolveOptions.trim().length() > 0) {
				for (String spec : resolveOptions.split(",")) {
					TargetResolutionEnvironment environment = new TargetResolutionEnvironment(
							props, scope, spec);
					for (EnvironmentChoice choice : environment.getChoices()) {
						Dictionary<String, ?> dict = dictionaryFromString(choice
								.getTarget());
						// The os is recorded before filtering. An os named in the options
						// therefore suppresses its defaults even when all of its choices are
						// filtered out.
						if (dict.get("osgi.os") != null)
							oses.add((String) dict.get("osgi.os"));
						// Without a filter on the blueprint, every choice is kept.
						if (blueprint.getFilter() != null
								&& !ShortcutActivator.createFilter(
										blueprint.getFilter()).match(
										(Dictionary) dict))
							continue;
						result.add(choice);
					}
				}
			}
		}
		List<String> defaults = new ArrayList<String>();
		if (!oses.contains("macosx")) {
			defaults.add("osgi.os=macosx,osgi.arch=x86,osgi.ws=carbon");
			defaults.add("osgi.os=macosx,osgi.arch=x86,osgi.ws=cocoa");
			defaults.add("osgi.os=macosx,osgi.arch=x86_64,osgi.ws=cocoa");
		}
		if (!oses.contains("linux")) {
			defaults.add("osgi.os=linux,osgi.arch=x86,osgi.ws=gtk");
			defaults.add("osgi.os=linux,osgi.arch=x86_64,osgi.ws=gtk");
		}
		if (!oses.contains("win32")) {
			defaults.add("osgi.os=win32,osgi.arch=x86,osgi.ws=win32");
			defaults.add("osgi.os=win32,osgi.arch=x86_64,osgi.ws=win32");
		}
		for (String target : defaults) {
			Dictionary<String, ?> dict = dictionaryFromString(target);
			if (blueprint.getFilter() != null
					&& !ShortcutActivator.createFilter(blueprint.getFilter())
							.match((Dictionary) dict))
				continue;
			// For defaults, the target string also serves as the choice's label.
			result.add(new EnvironmentChoice(target, target));
		}
		return result;
	}

	/**
	 * Turns "osgi.os=linux,osgi.arch=x86" into a dictionary with those two keys. Each
	 * comma-separated piece must contain "=", or the substring call throws
	 * StringIndexOutOfBoundsException.
	 */
	private static Dictionary<String, ?> dictionaryFromString(String spec) {
		Properties props = new SortedProperties();
		for (String entry : spec.split(",")) {
			int eq = entry.indexOf('=');
			props.put(entry.substring(0, eq), entry.substring(eq + 1));
		}
		return (Dictionary) props;
	}

	/**
	 * A facade is unwrapped so that the real requirement writes its XML into a new child element
	 * named by the tag.
	 */
	public static void serialize(Element root,
			ClientBlueprintRequirement requirement, String name) {
		if (requirement instanceof IClientBlueprintRequirementFacade) {
			requirement = ((IClientBlueprintRequirementFacade) requirement)
					.getActualRequirement();
		}
		Element element = root.getOwnerDocument().createElement(name);
		requirement.toXML(element);
		root.appendChild(element);
	}

	/**
	 * This must be called before run(), which reads the branding from this blueprint.
	 */
	public void setBlueprint(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}
}
