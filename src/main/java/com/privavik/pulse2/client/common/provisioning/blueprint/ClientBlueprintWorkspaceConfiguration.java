package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.model.SystemConfigurationType;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Workspace content the profile carries: exported workspace preferences or a team project set,
 * as text, with its file name and the time it was taken. Configurations of one type and file
 * name are similar.
 */
public class ClientBlueprintWorkspaceConfiguration extends ClientBlueprintRequirement {

	private SystemConfigurationType type;
	private String fileName;
	private Long date;
	private String data;

	public ClientBlueprintWorkspaceConfiguration() {
	}

	public SystemConfigurationType getType() {
		return type;
	}

	public void setType(SystemConfigurationType type) {
		this.type = type;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/** When the content was taken, in milliseconds, or null when unknown. */
	public Long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	/** The content: preferences in export form or a team project set. */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	protected String getIdentity() {
		return type + "/" + fileName; //$NON-NLS-1$
	}

	@Override
	protected String getInvalidReason() {
		return type == null ? "A workspace configuration needs a type." : null; //$NON-NLS-1$
	}

	@Override
	public void toXML(Element element) {
		attribute(element, "type", type); //$NON-NLS-1$
		attribute(element, "file-name", fileName); //$NON-NLS-1$
		attribute(element, "date", date); //$NON-NLS-1$
		if (data != null) {
			Element dataElement = element.getOwnerDocument().createElement("data"); //$NON-NLS-1$
			dataElement.setTextContent(data);
			element.appendChild(dataElement);
		}
	}

	@Override
	protected void fromXML(Element element) {
		String typeName = attribute(element, "type"); //$NON-NLS-1$
		type = typeName != null ? SystemConfigurationType.valueOf(typeName) : null;
		fileName = attribute(element, "file-name"); //$NON-NLS-1$
		String time = attribute(element, "date"); //$NON-NLS-1$
		date = time != null ? Long.valueOf(time) : null;
		data = null;
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && "data".equals(((Element) node).getTagName())) //$NON-NLS-1$
				data = node.getTextContent();
		}
	}
}
