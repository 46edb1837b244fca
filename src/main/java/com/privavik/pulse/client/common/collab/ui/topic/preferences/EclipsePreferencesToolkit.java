/*
 * Filters, cleans and converts Eclipse preference trees so they can be stored as
 * workspace-settings blueprint requirements and read back again. In getPreferencesFromFile a file
 * is read through the platform preferences service. Ignored keys and keys without a value are
 * removed, cleanNodes prunes empty and bypassed nodes, and the rest is exported as text stored on
 * a ClientBlueprintWorkspaceConfiguration. Other methods go the other way: they parse that text
 * back into IExportedPreferences, find the workspace-settings requirement in a LazyBlueprint, and
 * merge one preference tree into another. The preferences service and the logger are cached in
 * static fields on first use, and both bypass sets are filled once in the static initializer and
 * only read afterwards.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.core.runtime.preferences.IPreferenceFilter;
import org.eclipse.core.runtime.preferences.IPreferenceNodeVisitor;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

@SuppressWarnings("restriction")
public class EclipsePreferencesToolkit {

	/**
	 * Cached by the first getPreferencesService call and reused from then on; newRoot calls
	 * Platform directly and does not use this field.
	 */
	private static IPreferencesService prefService;

	/**
	 * Full absolute keys, built as node path plus "/" plus key name, which shouldIgnore matches
	 * exactly.
	 */
	private static final Set<String> PREFERENCES_TO_BYPASS;

	/**
	 * Node paths used two ways: shouldIgnore ignores any key whose path starts with one of them,
	 * and cleanNodes removes a node whose absolute path equals one.
	 */
	private static final Set<String> PREFERENCE_NODES_TO_BYPASS;
	
	/**
	 * Created lazily by getLogger.
	 */
	private static Logger logger;

	static {
		PREFERENCES_TO_BYPASS = new HashSet<String>();
		PREFERENCES_TO_BYPASS
				.add("/configuration/org.eclipse.ui.ide/RECENT_WORKSPACES");
		PREFERENCES_TO_BYPASS
				.add("/configuration/org.eclipse.ui.ide/RECENT_WORKSPACES_PROTOCOL");
		PREFERENCES_TO_BYPASS
				.add("/configuration/org.eclipse.ui.ide/MAX_RECENT_WORKSPACES");
		PREFERENCES_TO_BYPASS
				.add("/configuration/org.eclipse.ui.ide/SHOW_WORKSPACE_SELECTION_DIALOG");
		PREFERENCES_TO_BYPASS
				.add("/configuration/org.eclipse.core.net/proxiesEnabled");
		PREFERENCES_TO_BYPASS
				.add("/configuration/org.eclipse.core.net/systemProxiesEnabled");
		PREFERENCES_TO_BYPASS
				.add("/configuration/org.eclipse.core.net/org.eclipse.core.net.hasMigrated");
		PREFERENCES_TO_BYPASS.add("/instance/org.eclipse.ui/showIntro");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.ui.ide/platformState");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.jdt.launching/org.eclipse.jdt.launching.PREF_VM_XML");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.jdt.ui/org.eclipse.jface.textfont");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.core.net/org.eclipse.core.net.hasMigrated");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.ui.workbench/ENABLED_DECORATORS");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.ui.ide/tipsAndTricks");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.jdt.core/org.eclipse.jdt.core.compiler.codegen.targetPlatform");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.jdt.ui/org.eclipse.jdt.internal.ui.PackageExplorer.HideInnerClassFilesFilter");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.pde.core/platform_path");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.pde.core/saved_platform");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.jdt.core/org.eclipse.jdt.core.classpathVariable.JRE_SRC");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.jdt.launching/org.eclipse.jdt.launching.PREF_VM_XML");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.jdt.ui/content_assist_lru_history");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.jdt.ui/org.eclipse.jface.textfont");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.pde.core/platform_path");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.pde.core/workspace_target_handle");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.team.ui/org.eclipse.team.ui.sychronizing_default_participant");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.team.ui/org.eclipse.team.ui.sychronizing_default_participant_sec_id");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.ui.browser/internalWebBrowserHistory");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.ui.ide/platformState");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.wst.sse.core/task-tag-projects-already-scanned");
		PREFERENCES_TO_BYPASS
				.add("/instance/org.eclipse.wst.xml.core/splitMultiAttrs");
		PREFERENCES_TO_BYPASS
				.add("/instance/com.privavik.pulse2.common.ui/com.privavik.pulse.client.targetcfg.synced.proxy.settings");
		PREFERENCES_TO_BYPASS
				.add("/instance/com.privavik.pulse.client.targetcfg.collab.ui/com.privavik.pulse.targetcfg.notify.dashboard.skip");
		
		// Only this one node path is bypassed as a whole; because matching is by prefix, every key
		// in its descendants is ignored as well.
		PREFERENCE_NODES_TO_BYPASS = new HashSet<String>();
		PREFERENCE_NODES_TO_BYPASS.add("/instance/com.privavik.pulse2.client.targetcfg.ui");
	}

	/**
	 * Returns whether the given absolute preference key is one of the
	 * preferences that are never shared, either by itself or because it
	 * belongs to a bypassed node.
	 */
	public static boolean shouldIgnore(String key) {
		if (PREFERENCES_TO_BYPASS.contains(key) || inGroupToIgnore(key)) {
			return true;
		}
		return false;
	}

	private static boolean inGroupToIgnore(String key) {
		for (String path : PREFERENCE_NODES_TO_BYPASS) {
			// Plain string prefix test with no "/" boundary check. For example,
			// "/instance/com.privavik.pulse2.client.targetcfg.ui/a/b" matches, and so does any
			// path that merely begins with the same text.
			if (key.startsWith(path)) {
				return true;
			}
		}
		return false;
	}

	public static IPreferencesService getPreferencesService() {
		// Looked up once and kept. The exception below means callers never receive null and never
		// need their own check.
		if (prefService == null) {
			prefService = Platform.getPreferencesService();
		}
		if (prefService == null) {
			throw new RuntimeException("Unable to find default PreferencesService");
		} else {
			return prefService;
		}
	}

	public static IPreferenceFilter[] getAllPreferencesTransfer() {
		// Covers the instance and configuration scopes. A null mapping from getMapping means the
		// whole scope is transferred, with no per-key selection.
		IPreferenceFilter filter = new IPreferenceFilter() {

			@Override
			public String[] getScopes() {
				return new String[] { "instance", "configuration" };
			}

			@Override
			public Map getMapping(String scope) {
				return null;
			}
		};
		return new IPreferenceFilter[] { filter };

	}

	/**
	 * Will remove any node that is a descendent and does not hold any property,
	 * as well as bypassed nodes and keys.
	 * 
	 * @throws BackingStoreException
	 */
	public static void cleanNodes(final IEclipsePreferences pref)
			throws BackingStoreException {
		// One-element array, so that the anonymous visitor can increment a counter that the
		// enclosing loop reads.
		final int[] deleted = new int[1];
		pref.flush();
		// remove nodes
		do {
			// Reset on each pass. The loop repeats until a full pass removes nothing, because
			// removing a node can leave its parent empty only after that parent has already been
			// visited. Example: with /instance/a holding no keys and only an empty child b, pass 1
			// removes b, pass 2 removes a, and pass 3 removes nothing, which ends the loop.
			deleted[0] = 0;
			pref.accept(new IPreferenceNodeVisitor() {
				@Override
				public boolean visit(IEclipsePreferences node)
						throws BackingStoreException {
					// The root node has no parent, so it is never removed and its children are
					// always visited.
					if (node.parent() == null) {
						return true;
					}
					// A bypassed node, or one with neither children nor keys, is removed.
					// Returning false stops the visitor from descending into the removed node.
					if (PREFERENCE_NODES_TO_BYPASS.contains(node.absolutePath()) ||
							(emptyChildren(node) && emptyKeys(node))) {
						node.removeNode();
						deleted[0]++;
						return false;
					} else {
						// A node that is kept is checked key by key. Each ignored key is removed
						// and counted, so another pass follows.
						for (String key : node.keys()) {
							String path = node.absolutePath() + "/" + key;
							if (EclipsePreferencesToolkit.shouldIgnore(path)) {
								node.remove(key);
								deleted[0]++;
							}
						}
						return true;
					}
				}
				

				private final boolean emptyKeys(IEclipsePreferences node)
						throws BackingStoreException {
					return node.keys() == null || node.keys().length == 0;
				}

				private final boolean emptyChildren(IEclipsePreferences node)
						throws BackingStoreException {
					return node.childrenNames() == null
							|| node.childrenNames().length == 0;
				}
			});
		} while (deleted[0] > 0);

		// Writes the pruned tree after the final pass, which removed nothing.
		pref.flush();
	}

	/**
	 * Reads "exported" preferences data.
	 * 
	 * @throws CoreException
	 */
	public static IExportedPreferences getExportedPreferences(InputStream in)
			throws CoreException {
		return getPreferencesService().readPreferences(in);
	}

	/**
	 * Implements the operation to transform the provided properties file into a
	 * Workspace Configuration Blueprint Requirement.
	 * 
	 * @throws FileNotFoundException
	 * @throws CoreException
	 * @throws IllegalArgumentException
	 */
	public static ClientBlueprintWorkspaceConfiguration getPreferencesFromFile(
			File file) throws FileNotFoundException, CoreException,
			IllegalArgumentException {

		// Parses the file as exported preferences; a parse failure arrives from the service as a
		// CoreException.
		IExportedPreferences pref = getExportedPreferences(new FileInputStream(
				file));

		// Only a stream that reads as an export root is accepted. Anything else becomes an
		// IllegalArgumentException before any requirement is built.
		if (!pref.isExportRoot()) {
			throw new IllegalArgumentException(
					"Invalid file format. Only Eclipse preference files are allowed.");
		}

		ClientBlueprintWorkspaceConfiguration newBlueprintRequirement = new ClientBlueprintWorkspaceConfiguration();
		newBlueprintRequirement
				.setType(SystemConfigurationType.WORKSPACESETTINGS);
		newBlueprintRequirement.setDate(System.currentTimeMillis());
		try {

			// First pass over every node: removes each key that shouldIgnore matches and each key
			// whose get returns null, logging both cases.
			pref.accept(new IPreferenceNodeVisitor() {

				@Override
				public boolean visit(IEclipsePreferences node)
						throws BackingStoreException {
					for (String key : node.keys()) {
						String absPath = node.absolutePath() + "/" + key;
						if (shouldIgnore(absPath)) {
							getLogger().info("Bypassing key to ignore:"+absPath);
							node.remove(key);
						} else if (node.get(key, null) == null) {
							getLogger().log(Level.INFO, "Ignoring empty key: " + absPath);
							node.remove(key);
						} 
					}
					return true;
				}

			});
			// cleanNodes then removes the nodes left empty by the key removal, as well as bypassed
			// nodes, repeating until nothing changes.
			cleanNodes(pref);
			pref.flush();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Exported through the instance/configuration filter from getAllPreferencesTransfer.
			getPreferencesService().exportPreferences(pref,
					getAllPreferencesTransfer(), baos);
			// Prepends the same version header text that getNewRootText returns, so the stored
			// data always starts with it.
			String figDoors = "file_export_version=3.0\n"
					+ baos.toString("UTF-8");

			newBlueprintRequirement.setData(figDoors);
		} catch (BackingStoreException e) {
			getLogger()
					.log(Level.SEVERE,
							"An error occured while parsing properties", e);
			throw new IllegalArgumentException(e);
		} catch (CoreException e) {
			getLogger()
					.log(Level.SEVERE,
							"An error occured while parsing properties", e);
			throw new IllegalArgumentException(e);
		} catch (UnsupportedEncodingException e) {
			getLogger()
					.log(Level.SEVERE,
							"An error occured while parsing properties", e);
			throw new IllegalArgumentException(e);
		}
		return newBlueprintRequirement;
	}

	/**
	 * Returns the {@link ClientBlueprintWorkspaceConfiguration} in the given
	 * {@link LazyBlueprint} instance. Returns <code>null</code> if one is not
	 * defined.
	 * 
	 * @throws CoreException
	 */
	public static ClientBlueprintWorkspaceConfiguration getPreferencesFromBlueprint(
			LazyBlueprint lzBlueprint, ClientBlueprintRequirementScope scope)
			throws CoreException {
		// Returns the first workspace configuration of type WORKSPACESETTINGS. Every workspace
		// configuration inspected along the way, whatever its type, gets the current time if its
		// date is null. Data that is blank after trimming is replaced with the bare root header,
		// so callers get parseable text.
		for (ClientBlueprintRequirement requirement : lzBlueprint
				.getRequirementsByScope(scope)) {
			if (requirement instanceof ClientBlueprintWorkspaceConfiguration) {
				ClientBlueprintWorkspaceConfiguration ws = (ClientBlueprintWorkspaceConfiguration) requirement;
				if (ws.getDate() == null) {
					ws.setDate(System.currentTimeMillis());
				}
				if (ws.getType().equals(SystemConfigurationType.WORKSPACESETTINGS)) {
					if (ws.getData().trim().equals("")) {

						ws.setData(getNewRootText());
					}
					return ws;
				}
			}
		}
		return null;
	}

	public static IExportedPreferences getPreferencesFromCBWorkspaceConfig(
			ClientBlueprintWorkspaceConfiguration workspacePref)
			throws CoreException {
		// Converts the stored text to bytes with the platform default charset through getBytes()
		// and parses them as exported preferences.
		return getExportedPreferences(new ByteArrayInputStream(workspacePref
				.getData().getBytes()));
	}

	/**
	 * Returns a new <code>IExportedPreferences</code> instance with the root
	 * scope node having no preferences
	 */
	public static IExportedPreferences newRoot() throws CoreException {
		// Parses the bare version header, which yields an export root with no nodes and no keys.
		return Platform.getPreferencesService().readPreferences(
				new ByteArrayInputStream(getNewRootText().getBytes()));
	}
	
	public static String getNewRootText() {
		return "file_export_version=3.0";
	}

	public static String toData(IEclipsePreferences preferences) throws CoreException, UnsupportedEncodingException {
		ByteArrayOutputStream preferencesOutStream = new ByteArrayOutputStream();
		// Exports the whole tree with a null exclusion list, so no keys are excluded, and decodes
		// the bytes as UTF-8.
		getPreferencesService().exportPreferences(preferences,
				preferencesOutStream, null);
		return preferencesOutStream.toString("UTF-8");
	}
	
	/**
	 * Copies every key of every source node into the node at the same absolute path in
	 * destination. Missing nodes are created and existing values are overwritten, while keys that
	 * exist only in destination are kept. A null source changes nothing, and destination is
	 * flushed only after a walk.
	 */
	public static void merge(final IExportedPreferences destination, IEclipsePreferences source) throws BackingStoreException {
		if (source == null) {
			return;
		}
		source.accept(new IPreferenceNodeVisitor() {
			
			@Override
			public boolean visit(IEclipsePreferences node) throws BackingStoreException {
				Preferences destNode = destination.node(node.absolutePath());
				for (String key : node.keys()) {
					String value = node.get(key, "");
					destNode.put(key, value);
				}
				return true;
			}
		});
		destination.flush();
	}

	public enum PreferenceState {
		SHARED, TO_UPDATE, TO_REMOVE, TO_SHARE
	}

	/**
	 * Searches the {@link ClientBlueprintWorkspaceConfiguration} blueprint requirements
	 * in the given scope and returns the last one of type workspace settings.
	 * In case more than one configuration is found, an error is logged.
	 * If none are found it returns a <code>null</code> value.
	 */
	public static ClientBlueprintWorkspaceConfiguration getCurrentWorkspaceConf(
			LazyBlueprint sharedBlueprint, ClientBlueprintRequirementScope scope) {
		// count includes every workspace configuration in the scope, whatever its type, while
		// retorno keeps the last one of type WORKSPACESETTINGS. Example: three configurations, two
		// of them WORKSPACESETTINGS, give count 3, an error log, and the second of those two as
		// the result.
		int count = 0;
		ClientBlueprintWorkspaceConfiguration retorno = null;
		for (ClientBlueprintRequirement req : sharedBlueprint
				.getRequirementsByScope(scope)) {
			if (req instanceof ClientBlueprintWorkspaceConfiguration) {
				ClientBlueprintWorkspaceConfiguration c = (ClientBlueprintWorkspaceConfiguration) req;
				count++;
				if (c.getType() == SystemConfigurationType.WORKSPACESETTINGS) {
					retorno = c;
				}
			}
		}
		if (count > 1) {
			Logger.getLogger(ImportAction.class.getName()).log(
					Level.SEVERE,
					MessageFormat.format(
							"Found {0} matching ClientBlueprintWorkspaceConfiguration objects",
							count));
		}
		return retorno;
	}
	
	static Logger getLogger() {
		// Created on first call and reused afterwards.
		if (logger == null) {
			logger = Logger.getLogger(EclipsePreferencesToolkit.class.getName());
		}
		return logger;
	}

}
