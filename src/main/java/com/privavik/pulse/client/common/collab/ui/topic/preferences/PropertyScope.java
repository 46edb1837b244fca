/*
 * Groups one top-level preferences node, a scope, with its XML scope element, and creates one
 * property-set element beneath it for each child node added. The wrapper's visitor builds one
 * instance per child of the root and calls addChildNode for each grandchild. It then asks
 * getElementForNode where to attach each property element.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * A "layer of properties" we should set up this wrapper with.
 *
 */
public class PropertyScope {

	private IEclipsePreferences node;
	private Element nodeElement;
	/**
	 * Guards against duplicate property-set elements; xmlMap holds the element created for each of
	 * these nodes.
	 */
	private Set<IEclipsePreferences> childNodes = new HashSet<IEclipsePreferences>();
	private Hashtable<IEclipsePreferences,Element> xmlMap = new Hashtable<IEclipsePreferences, Element>();
	
	public PropertyScope(IEclipsePreferences node, Element scopeElement) {
		this.node = node;
		this.nodeElement = scopeElement;
	}

	/**
	 * A node already added creates no second element.
	 */
	public void addChildNode(IEclipsePreferences node ) {
		if (!childNodes.contains(node )) {
			this.childNodes.add(node);
			Element createElement = MaynstallElements.createElement(this.nodeElement, PreferencesWrapper.TAG_PROPERTY_SET);
			createElement.setAttribute("id", node.absolutePath());
			createElement.setAttribute("name", node.name());
			xmlMap.put(node, createElement);
		}
	}

	/**
	 * Matches by identity, not equals. It returns null for nodes never added, such as the scope
	 * node itself or deeper descendants, so their keys get no property element.
	 */
	public Element getElementForNode(IEclipsePreferences node ) {
		for (IEclipsePreferences prefNode : xmlMap.keySet()) {
			if (prefNode == node ) {
				return xmlMap.get(prefNode);
			}
		}
		return null;
	}

	public Set<IEclipsePreferences> getChildNodes() {
		return childNodes;
	}

	public IEclipsePreferences getNode() {
		return node;
	}

	public Element getElement() {
		return nodeElement;
	}
	
	
}
