package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * p2 touchpoint actions the profile adds to its installation, by phase (for example
 * "configure": addJvmArg(jvmArg:-Xmx1g)), for one touchpoint type. A scope holds one per type.
 */
public class ClientBlueprintTouchpointData extends ClientBlueprintRequirement {

	private String touchpointType;
	private String touchPointDataVersion;
	private TreeMap<String, List<String>> actions = new TreeMap<String, List<String>>();

	public ClientBlueprintTouchpointData() {
	}

	/** The touchpoint type, e.g. "org.eclipse.equinox.p2.osgi". */
	public String getTouchpointType() {
		return touchpointType;
	}

	public void setTouchpointType(String touchpointType) {
		this.touchpointType = touchpointType;
	}

	/** The version of the action format; null or "0" for the old one. */
	public String getTouchPointDataVersion() {
		return touchPointDataVersion;
	}

	public void setTouchPointDataVersion(String touchPointDataVersion) {
		this.touchPointDataVersion = touchPointDataVersion;
	}

	/** The phases that have actions. */
	public SortedSet<String> getPhases() {
		return new TreeSet<String>(actions.keySet());
	}

	/** The actions of the phase in order; empty when it has none. */
	public List<String> getActionsByPhase(String phase) {
		List<String> list = actions.get(phase);
		return list != null ? new ArrayList<String>(list) : new ArrayList<String>();
	}

	/** Appends the action to the phase. */
	public void addAction(String phase, String action) {
		List<String> list = actions.get(phase);
		if (list == null) {
			list = new ArrayList<String>();
			actions.put(phase, list);
		}
		list.add(action);
	}

	/** Removes the action from the phase; a phase left empty goes. */
	public void removeAction(String phase, String action) {
		List<String> list = actions.get(phase);
		if (list != null && list.remove(action) && list.isEmpty())
			actions.remove(phase);
	}

	@Override
	protected String getIdentity() {
		return String.valueOf(touchpointType);
	}

	@Override
	protected String getInvalidReason() {
		return touchpointType == null ? "Touchpoint data needs a touchpoint type." : null; //$NON-NLS-1$
	}

	@Override
	public void toXML(Element element) {
		attribute(element, "type", touchpointType); //$NON-NLS-1$
		attribute(element, "version", touchPointDataVersion); //$NON-NLS-1$
		for (Map.Entry<String, List<String>> phase : actions.entrySet()) {
			Element phaseElement = element.getOwnerDocument().createElement("phase"); //$NON-NLS-1$
			phaseElement.setAttribute("name", phase.getKey()); //$NON-NLS-1$
			for (String action : phase.getValue()) {
				Element actionElement = element.getOwnerDocument().createElement("action"); //$NON-NLS-1$
				actionElement.setTextContent(action);
				phaseElement.appendChild(actionElement);
			}
			element.appendChild(phaseElement);
		}
	}

	@Override
	protected void fromXML(Element element) {
		touchpointType = attribute(element, "type"); //$NON-NLS-1$
		touchPointDataVersion = attribute(element, "version"); //$NON-NLS-1$
		actions.clear();
		for (Node phase = element.getFirstChild(); phase != null; phase = phase.getNextSibling()) {
			if (!(phase instanceof Element) || !"phase".equals(((Element) phase).getTagName())) //$NON-NLS-1$
				continue;
			for (Node action = phase.getFirstChild(); action != null; action = action.getNextSibling()) {
				if (action instanceof Element && "action".equals(((Element) action).getTagName())) //$NON-NLS-1$
					addAction(((Element) phase).getAttribute("name"), action.getTextContent()); //$NON-NLS-1$
			}
		}
	}

	@Override
	public ClientBlueprintTouchpointData clone() {
		ClientBlueprintTouchpointData copy = (ClientBlueprintTouchpointData) super.clone();
		copy.actions = new TreeMap<String, List<String>>();
		for (Map.Entry<String, List<String>> phase : actions.entrySet())
			copy.actions.put(phase.getKey(), new ArrayList<String>(phase.getValue()));
		return copy;
	}
}
