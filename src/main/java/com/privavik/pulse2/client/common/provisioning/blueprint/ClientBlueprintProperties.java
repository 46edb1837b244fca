package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * Settings of a profile as key/value pairs (for example "lineup.based" or the hosts that bypass
 * the proxy). A scope holds at most one set; where scopes merge, a later scope's value of a key
 * wins.
 */
public class ClientBlueprintProperties extends ClientBlueprintRequirement {

	private TreeMap<String, String> properties = new TreeMap<String, String>();

	public ClientBlueprintProperties() {
	}

	/** The value of key, or null. */
	public String getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	public void removeProperty(String key) {
		properties.remove(key);
	}

	public boolean isEmpty() {
		return properties.isEmpty();
	}

	/** Sets each of other's properties, so that other overrides this set. */
	void overrideWith(ClientBlueprintProperties other) {
		properties.putAll(other.properties);
	}

	@Override
	protected String getIdentity() {
		return ""; //$NON-NLS-1$
	}

	@Override
	public void toXML(Element element) {
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			Element property = element.getOwnerDocument().createElement("property"); //$NON-NLS-1$
			property.setAttribute("key", entry.getKey()); //$NON-NLS-1$
			property.setAttribute("value", nonNull(entry.getValue())); //$NON-NLS-1$
			element.appendChild(property);
		}
	}

	@Override
	protected void fromXML(Element element) {
		properties.clear();
		for (org.w3c.dom.Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && "property".equals(((Element) node).getTagName())) //$NON-NLS-1$
				properties.put(((Element) node).getAttribute("key"), ((Element) node).getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public ClientBlueprintProperties clone() {
		ClientBlueprintProperties copy = (ClientBlueprintProperties) super.clone();
		copy.properties = (TreeMap<String, String>) properties.clone();
		return copy;
	}
}
