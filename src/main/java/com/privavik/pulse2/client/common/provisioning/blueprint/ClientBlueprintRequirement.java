package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One entry of a profile: software, an update site, branding, settings or a sharing entry. Each
 * kind writes itself into an XML element ({@link #toXML(Element)}) whose name the kind gives
 * ({@link #write(Element, ClientBlueprintRequirement)}), and is read back by
 * {@link #read(Element)}; that form serves the client's storage, the wire and .oneinstall files.
 * <p>
 * Requirements are equal when they are of one kind with the same content, whatever their scope.
 * They sort by kind, then by identity (what {@link #isSimilarTo} compares), then by content, so
 * only equal requirements compare as 0.
 */
public abstract class ClientBlueprintRequirement implements Comparable<ClientBlueprintRequirement>, Cloneable {

	/** The kinds in their sort order, with their element names. */
	private static final Object[][] KINDS = {
			{ ClientBlueprintBranding.class, "branding" }, //$NON-NLS-1$
			{ ClientBlueprintProperties.class, "properties" }, //$NON-NLS-1$
			{ ClientBlueprintUpdateSite.class, "site" }, //$NON-NLS-1$
			{ ClientBlueprintRequiredSoftware.class, "software" }, //$NON-NLS-1$
			{ ClientBlueprintRelatedSoftware.class, "related" }, //$NON-NLS-1$
			{ ClientBlueprintRequiredCapability.class, "requirement" }, //$NON-NLS-1$
			{ ClientBlueprintTouchpointData.class, "touchpoint" }, //$NON-NLS-1$
			{ ClientBlueprintWorkspaceConfiguration.class, "workspace" }, //$NON-NLS-1$
			{ ClientBlueprintSharedWithMember.class, "member" }, //$NON-NLS-1$
			{ ClientBlueprintSharedWithGroup.class, "group" } }; //$NON-NLS-1$

	private ClientBlueprintRequirementScope scope;

	/**
	 * The scope this requirement was read from or added to, or null when it is in none (a new
	 * or merged requirement).
	 */
	public ClientBlueprintRequirementScope getScopeIfKnown() {
		return scope;
	}

	void setScope(ClientBlueprintRequirementScope scope) {
		this.scope = scope;
	}

	/**
	 * Returns true when other is the same thing in another version or form: the same software,
	 * site, member... Two brandings, or two property sets, are always similar.
	 */
	public boolean isSimilarTo(ClientBlueprintRequirement other) {
		return other != null && kind(other) == kind(this) && getIdentity().equals(other.getIdentity());
	}

	/** What tells this requirement from others of its kind; see {@link #isSimilarTo}. */
	protected abstract String getIdentity();

	/**
	 * Why the requirement cannot be part of a profile (a missing name, URI...), or null when it
	 * can.
	 */
	protected String getInvalidReason() {
		return null;
	}

	/** Writes the content into the element, whose name the caller chose. */
	public abstract void toXML(Element element);

	/** Reads the content that {@link #toXML(Element)} wrote. */
	protected abstract void fromXML(Element element);

	@Override
	public ClientBlueprintRequirement clone() {
		try {
			return (ClientBlueprintRequirement) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public int compareTo(ClientBlueprintRequirement other) {
		int result = kind(this) - kind(other);
		if (result == 0)
			result = getIdentity().compareTo(other.getIdentity());
		if (result == 0)
			result = getContent().compareTo(other.getContent());
		return result;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ClientBlueprintRequirement && kind(this) == kind((ClientBlueprintRequirement) other)
				&& getContent().equals(((ClientBlueprintRequirement) other).getContent());
	}

	@Override
	public int hashCode() {
		return getContent().hashCode();
	}

	@Override
	public String toString() {
		return getContent();
	}

	/** The content as canonical text: the XML form with sorted attributes. */
	String getContent() {
		Element element = ClientBlueprint.newDocument().createElement(KINDS[kind(this)][1].toString());
		toXML(element);
		StringBuilder text = new StringBuilder();
		canonical(element, text);
		return text.toString();
	}

	private static void canonical(Element element, StringBuilder text) {
		text.append('<').append(element.getTagName());
		Map<String, String> attributes = new TreeMap<String, String>();
		for (int i = 0; i < element.getAttributes().getLength(); i++) {
			Node attribute = element.getAttributes().item(i);
			attributes.put(attribute.getNodeName(), attribute.getNodeValue());
		}
		for (Map.Entry<String, String> attribute : attributes.entrySet())
			text.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue()).append('"'); //$NON-NLS-1$
		text.append('>');
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element)
				canonical((Element) node, text);
			else if (node.getNodeType() == Node.TEXT_NODE)
				text.append(node.getNodeValue());
		}
		text.append("</").append(element.getTagName()).append('>'); //$NON-NLS-1$
	}

	/** The index of the requirement's kind in {@link #KINDS}. */
	private static int kind(ClientBlueprintRequirement requirement) {
		if (requirement instanceof IClientBlueprintRequirementFacade)
			requirement = ((IClientBlueprintRequirementFacade) requirement).getActualRequirement();
		for (int i = 0; i < KINDS.length; i++) {
			if (((Class<?>) KINDS[i][0]).isInstance(requirement))
				return i;
		}
		throw new IllegalArgumentException("Unknown requirement kind " + requirement.getClass().getName()); //$NON-NLS-1$
	}

	/** Appends the requirement to the parent as an element named after its kind. */
	public static Element write(Element parent, ClientBlueprintRequirement requirement) {
		if (requirement instanceof IClientBlueprintRequirementFacade)
			requirement = ((IClientBlueprintRequirementFacade) requirement).getActualRequirement();
		Element element = parent.getOwnerDocument().createElement(KINDS[kind(requirement)][1].toString());
		requirement.toXML(element);
		parent.appendChild(element);
		return element;
	}

	/** The requirement that the element holds, or null when no kind has its name. */
	public static ClientBlueprintRequirement read(Element element) {
		for (Object[] kind : KINDS) {
			if (kind[1].equals(element.getTagName())) {
				try {
					ClientBlueprintRequirement requirement = (ClientBlueprintRequirement) ((Class<?>) kind[0]).getDeclaredConstructor().newInstance();
					requirement.fromXML(element);
					return requirement;
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return null;
	}

	/** The requirements among the element's children, in order. */
	static List<ClientBlueprintRequirement> readAll(Element parent) {
		List<ClientBlueprintRequirement> requirements = new ArrayList<ClientBlueprintRequirement>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				ClientBlueprintRequirement requirement = read((Element) node);
				if (requirement != null)
					requirements.add(requirement);
			}
		}
		return requirements;
	}

	/** Sets the attribute, or removes it for a null value. */
	static void attribute(Element element, String name, Object value) {
		if (value != null)
			element.setAttribute(name, value.toString());
		else
			element.removeAttribute(name);
	}

	/** The attribute's value, or null when it is not there. */
	static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/** An int attribute, or otherwise when it is not there or not a number. */
	static int intAttribute(Element element, String name, int otherwise) {
		try {
			return element.hasAttribute(name) ? Integer.parseInt(element.getAttribute(name).trim()) : otherwise;
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	static String nonNull(String text) {
		return text != null ? text : ""; //$NON-NLS-1$
	}
}
