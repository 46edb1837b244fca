package com.privavik.pulse.client.contrib.ui.blueprint;

import java.util.Map;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * How one pending-changes group is shown: its summary patterns and texts, and the label
 * provider of its items. Any field may be null.
 */
public class PendingChangesPresentationDefinition {

	/** MessageFormat pattern for one item: {0} applicable, {1} excluded count. */
	public String singleItemPattern;

	/** The same pattern for several items. */
	public String multiItemPattern;

	public String summaryDescription;

	public String detailsText;

	/** FormText markup for the group section's info message. */
	public String infoText;

	/** The images that infoText names, by key. */
	public Map<String, Image> infoImages;

	public ITableLabelProvider labelProvider;

	public PendingChangesPresentationDefinition() {
	}
}
