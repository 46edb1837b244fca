package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.core.runtime.preferences.IPreferenceNodeVisitor;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles the complexity of updating an IExportedPreferences document in
 * a customizable way. Maintains a tree of PropertyScopes needed for persitance
 * later.
 * 
 *
 */
public class PreferencesWrapper {

	private IExportedPreferences preferences;
	private Document propertyDocument;
	private NodeVisitor visitor;
	private ClientBlueprintWorkspaceConfiguration requirement;
	private Logger logger;

	public ClientBlueprintWorkspaceConfiguration getClientBlueprintWorkspaceConfigureation() {
		return requirement;
	}

	public IExportedPreferences getExportedPreferences() {
		return preferences;
	}

	/**
	 * Persists the data XML by injecting it into the {@link ClientBlueprintWorkspaceConfiguration}
	 * @throws UnsupportedEncodingException
	 * @throws BackingStoreException
	 * @throws CoreException
	 */
	public void persist() throws UnsupportedEncodingException,
			BackingStoreException, CoreException {
		// Without a configuration nothing is written and no exception is thrown.
		if (requirement == null) {
			getLogger()
					.log(Level.WARNING,
							"Called to persist but there is no ClientBlueprintWorkspaceConfiguration to use");
			return;
		}
		requirement.setData(toCwrData());
	}

	/**
	 * 
	 * @param preferences
	 * @param requirement
	 */
	public PreferencesWrapper(IExportedPreferences preferences,
			ClientBlueprintWorkspaceConfiguration requirement) {
		this.preferences = preferences;
		this.requirement = requirement;
		try {
			// A null tree is replaced by a new root, so the other methods can assume preferences
			// is never null.
			if (this.preferences == null) {
				this.preferences = EclipsePreferencesToolkit.newRoot();
			}
			// clean first! remove all empty nodes!
			// cleanNodes also drops the bypassed nodes and keys.
			EclipsePreferencesToolkit.cleanNodes(this.preferences);
			// Runs after cleaning, so emptied nodes never become scope or property-set elements.
			load();
		} catch (ParserConfigurationException e) {
			getLogger().log(Level.SEVERE, "Error while parsing properties", e);
			throw new RuntimeException(e);
		} catch (BackingStoreException e) {
			getLogger().log(Level.SEVERE, "Error while parsing properties", e);
			throw new RuntimeException(e);
		} catch (CoreException e) {
			getLogger().log(Level.SEVERE, "Error while parsing properties", e);
			throw new RuntimeException(e);
		}

	}

	public String toCwrData() throws BackingStoreException, CoreException,
			UnsupportedEncodingException {
		// flush to save properties in memory
		preferences.flush();
		// Cleaning runs after the flush, so nodes emptied by edits are left out of the exported
		// text.
		// cleanNodes drops empty nodes and the bypassed nodes and keys.
		EclipsePreferencesToolkit.cleanNodes(preferences);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		EclipsePreferencesToolkit
				.getPreferencesService()
				.exportPreferences(preferences,
						EclipsePreferencesToolkit.getAllPreferencesTransfer(),
						stream);
		return stream.toString("UTF-8");
	}

	/**
	 * Returns the current visitor's own set. Each load makes a new visitor, so a set held across a
	 * load goes stale.
	 */
	public Set<IEclipsePreferences> getPropertySets() {
		if (this.visitor != null) {
			return this.visitor.getPropertySets();
		} else {
			return new HashSet<IEclipsePreferences>(0);
		}
	}

	/**
	 * Rebuild property document. The "root document" is used for updating the
	 * UI, and/or returning to {@link IExportedPreferences} which is used in the
	 * persistance layer.
	 * 
	 * @throws ParserConfigurationException
	 * @throws BackingStoreException
	 */
	private void load() throws ParserConfigurationException,
			BackingStoreException {
		// Every call builds a fresh document and visitor, dropping the previous ones.
		Document document = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument();
		Element element = document.createElement(TAG_ROOT);
		document.appendChild(element);

		this.propertyDocument = document;
		visitor = new NodeVisitor(element);
		preferences.accept(visitor);
	}

	public static final String TAG_SCOPE = "scope";
	public static final String TAG_PROPERTY_SET = "propertyset";
	public static final String TAG_PROPERTY = "property";
	public static final String TAG_ROOT = "root";

	/**
	 * Remove a property set.
	 * @param path
	 * @return true if property set deleted, false otherwise.
	 */
	public boolean removePropertySet( String path ) {
		boolean result = false;
		// Returns false when the path does not exist or when a failure has been logged.
		if (this.propertyDocument == null || this.preferences == null) {
			return result;
		}
		try {
			if (!this.preferences.nodeExists(path)) {
				return false;
			}
			Preferences removeNode = this.preferences.node(path);
			removeNode.removeNode();
			this.preferences.flush();
			
			// The reload makes the document and property sets drop the removed node.
			load();
			return true;
		} catch (BackingStoreException e) {
			getLogger().log(Level.SEVERE,
					"Error while removing propertyfrom wrapper", e);

		} catch (ParserConfigurationException e) {
			getLogger().log(Level.SEVERE,
					"Error while removing propertyfrom wrapper", e);
		}
		return false;
	}

	/**
	 * 
	 * @param appendPropertySet
	 * @throws BackingStoreException
	 */
	public void appendNode(IEclipsePreferences appendPropertySet)
			throws BackingStoreException {
		// Keys from every node in the visited subtree go into this one target node. A child key
		// with the same name overwrites its parent's value.
		final Preferences appendToNode = this.preferences.node(appendPropertySet
				.absolutePath());
		appendPropertySet.accept(new IPreferenceNodeVisitor() {
			@Override
			public boolean visit(IEclipsePreferences node)
					throws BackingStoreException {
				for (String key : node.keys()) {
					appendToNode.put(key, node.get(key, null));
				}
				return true;
			}
		});
		// A parser failure here is only logged, which leaves the previous document in place.
		this.preferences.sync();
		try {
			load();
		} catch (ParserConfigurationException e) {
			getLogger().log(Level.SEVERE,
					"Error while refreshing wrapper", e);
		}
	}

	private Logger getLogger() {
		if (logger == null) {
			logger = Logger
					.getLogger(PreferencesWrapper.class.getName());
		}
		return logger;
	}

	public boolean containsNode( String id ) {
		try {
			return preferences.nodeExists(id);
		} catch (BackingStoreException e) {
			// A storage failure is reported as the node being absent.
			getLogger().log(Level.SEVERE, "Unable to check node existance", e);
			return false;
		}
		
	}

	/**
	 * Unlike appendNode, each source node maps to the node with the same absolute path, so the
	 * structure is kept. Matching keys are overwritten, and other keys stay. A null source does
	 * nothing.
	 */
	public void mergePreferences(IEclipsePreferences mergeSource )
			throws BackingStoreException {
		if (mergeSource == null)
			return;
		final IExportedPreferences finalPrefs = this.preferences;
		// add the preferences to the root prefs
		mergeSource.accept(new IPreferenceNodeVisitor() {
			@Override
			public boolean visit(IEclipsePreferences node)
					throws BackingStoreException {
				Preferences targetNode = finalPrefs.node(node.absolutePath());
				for (String key : node.keys()) {
					targetNode.put(key, node.get(key, null));
				}
				return true;
			}
		});
		this.preferences.sync();
		// re-read property
		try {
			load();
		} catch (ParserConfigurationException e) {
			getLogger().log(Level.SEVERE,
					"Error while merging preferences", e);
		}
	}

	
	/**
	 * Attempts to safely update the preference node. Needed to support Scopes which have specialized persistence
	 * @param preferenceNode node hint
	 * @param key field to update
	 * @param value field to update value
	 * @throws BackingStoreException
	 */
	public void updateProperty(Preferences preferenceNode, String key,
			String value) throws BackingStoreException {
		// The given node supplies only its path, and the wrapper's own node at that path is
		// changed. A null value removes the key. The document is not reloaded, so the XML keeps
		// the old value until the next load.
		if (this.preferences.nodeExists(preferenceNode.absolutePath())) {
			Preferences node = this.preferences.node(preferenceNode.absolutePath());
			if (node == null) {
				getLogger().log(Level.SEVERE, new StringBuilder("PreferencesWrapper skip property update: ").append("\nNode:").append(preferenceNode.absolutePath()).append("\nKey:").append(key).append("\nNewValue:").append(value).toString());
			} else {
				if (value == null) {
					node.remove(key);
				}
				else {
					node.put(key, value);					
				}
			}
		} else {
			throw new RuntimeException("Error,  unable to find existing node in wrapper");
		}
	}

	/**
	 * Parse tree to "cherry pick" data.
	 * Used to build a XML doc of scopes, property sets and properties.
	 *
	 */
	private class NodeVisitor implements IPreferenceNodeVisitor {
		private Element root;
		private IEclipsePreferences rootNode;
		private Set<IEclipsePreferences> rootChildren = new HashSet<IEclipsePreferences>();
		private Set<IEclipsePreferences> propertySets = new HashSet<IEclipsePreferences>();
		private Set<PropertyScope> scopes = new HashSet<PropertyScope>();

		public NodeVisitor(Element root) {
			this.root = root;
		}

		/**
		 * Get the Element which holds a set of properties for a SET
		 * @param node
		 * @return
		 */
		private Element getPropertyTypeSet(IEclipsePreferences node) {
			for (PropertyScope scope : this.scopes) {
				Element elementForNode = scope.getElementForNode(node);
				if (elementForNode != null)
					return elementForNode;
			}
			return null;
		}

		public Set<IEclipsePreferences> getPropertySets() {
			return propertySets;
		}

		/**
		 * Relies on the tree being visited parent before children. The parentless root is only
		 * remembered, and its direct children become scope elements. Their children become
		 * property-set elements under that scope. Only property-set nodes get property elements.
		 * For example, key "k" on "/instance/org.x" becomes a property with id
		 * "/instance/org.x/k". Keys on the root, on scopes or on deeper nodes get no element.
		 */
		@Override
		public boolean visit(IEclipsePreferences node)
				throws BackingStoreException {
			// first node is the root node "IEclipsePrefernces = /"
			if (node.parent() == null) {
				this.rootNode = node;
				return true;
			}
			// Parents are matched by object identity, so they must be the same instances this
			// visitor has already seen.
			if (node.parent() == rootNode && !(rootChildren.contains(node))) {
				this.rootChildren.add(node);
				Element scopeNode = MaynstallElements.createElement(root,
						TAG_SCOPE);
				scopeNode.setAttribute("name", node.name());
				scopeNode.setAttribute("id", node.absolutePath());
				PropertyScope set = new PropertyScope(node, scopeNode);
				this.scopes.add(set);
			}
			
			if (rootChildren.contains(node.parent())) {
				propertySets.add(node);
				for (PropertyScope scope : scopes) {
					if (scope.getNode() == node.parent()) {
						scope.addChildNode(node);
					}
				}
			}
			for (String key : node.keys()) {
				String compositeID = new StringBuilder(node.absolutePath())
						.append("/").append(key).toString();
				// The ignore check uses the full path plus key, not the bare key.
				// shouldIgnore is true for keys that are never shared.
				if (!EclipsePreferencesToolkit.shouldIgnore(compositeID)) {
					Element parentSetElement = getPropertyTypeSet(node);
					if (parentSetElement != null) {
						Element createElement = MaynstallElements.createElement(
								parentSetElement, TAG_PROPERTY);
						createElement.setAttribute("name", key);
						// The value is stored as Base64 text of its bytes, so "ab" becomes "YWI=".
						String encodedTextContent = java.util.Base64.getMimeEncoder().encodeToString(node.get(key,
								null).getBytes());
						createElement.setTextContent(encodedTextContent);
						createElement.setAttribute("id", compositeID);
					}

				}
			}
			return true;
		}
	}
}
