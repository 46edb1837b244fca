package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import java.text.MessageFormat;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * A titled section that sums up a child titled viewer: a check box whose text counts the
 * applicable and excluded items, a description, and a Details link that opens a details pane
 * holding a text, the subclass's controls and the child viewer. The viewer methods act on the
 * child's viewer.
 */
public abstract class TitledCheckableSummaryViewer extends TitledViewer {

	/**
	 * The summary check box.
	 */
	protected TitleCheckbox checkbox;
	private final Label descriptionLabel;
	private final Hyperlink detailsLink;
	private final Composite detailsPane;
	private final Label detailsLabel;
	private final Composite childParent;
	private TitledViewer child;
	private String singleItemPattern;
	private String multiItemPattern;

	public TitledCheckableSummaryViewer(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);
		Composite summary = toolkit.createComposite(body);
		GridLayout summaryLayout = new GridLayout(2, false);
		summaryLayout.marginWidth = 0;
		summaryLayout.marginHeight = 0;
		summary.setLayout(summaryLayout);
		summary.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		checkbox = new TitleCheckbox(summary, toolkit);
		checkbox.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		detailsLink = toolkit.createHyperlink(summary, "Details", SWT.NONE);
		detailsLink.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		detailsLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				summaryDetailsChanged(!detailsPane.getVisible());
			}
		});
		descriptionLabel = toolkit.createLabel(summary, "", SWT.WRAP);
		GridData descriptionData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		descriptionData.widthHint = 100;
		descriptionLabel.setLayoutData(descriptionData);

		detailsPane = toolkit.createComposite(body);
		GridLayout detailsLayout = new GridLayout();
		detailsLayout.marginWidth = 0;
		detailsLayout.marginHeight = 0;
		detailsPane.setLayout(detailsLayout);
		detailsPane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		detailsLabel = toolkit.createLabel(detailsPane, "", SWT.WRAP);
		GridData detailsData = new GridData(SWT.FILL, SWT.TOP, true, false);
		detailsData.widthHint = 100;
		detailsLabel.setLayoutData(detailsData);
		setupDetails(toolkit, detailsPane);
		childParent = toolkit.createComposite(detailsPane);
		GridLayout childLayout = new GridLayout();
		childLayout.marginWidth = 0;
		childLayout.marginHeight = 0;
		childParent.setLayout(childLayout);
		childParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		show(detailsPane, false);
	}

	/**
	 * The composite in which the child titled viewer is to be created.
	 */
	public Composite getParentForChild() {
		return childParent;
	}

	/**
	 * The child fills the details pane; its own heading is hidden, the details text stands for
	 * it.
	 */
	public void setChildTitledViewer(TitledViewer viewer) {
		child = viewer;
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		show(viewer.heading, false);
	}

	/**
	 * The child's viewer, or null before the child is set.
	 */
	@Override
	public StructuredViewer getViewer() {
		return child == null ? null : child.getViewer();
	}

	/**
	 * MessageFormat patterns for the check box text, with {0} the applicable and {1} the excluded
	 * count; the single-item one is used when exactly one item applies.
	 */
	protected void setSummaryTextPattern(String singleItemPattern, String multiItemPattern) {
		this.singleItemPattern = singleItemPattern;
		this.multiItemPattern = multiItemPattern;
	}

	protected void setSummaryDescription(String description) {
		descriptionLabel.setText(description == null ? "" : description);
	}

	protected void setDetailsText(String detailsText) {
		detailsLabel.setText(detailsText == null ? "" : detailsText);
	}

	/**
	 * Writes the counts into the check box text.
	 */
	protected void updateCheckboxTitle() {
		int applicable = countApplicableItems();
		String pattern = applicable == 1 ? singleItemPattern : multiItemPattern;
		if (pattern != null) {
			checkbox.setText(MessageFormat.format(pattern, applicable, countExcludedItems()));
			checkbox.getControl().getParent().layout(true);
		}
	}

	/**
	 * Switches between the summary alone (false) and the summary with the details pane (true).
	 */
	protected void summaryDetailsChanged(boolean details) {
		show(detailsPane, details);
		detailsLink.setText(details ? "Hide Details" : "Details");
		reflow(control);
	}

	/**
	 * Adds controls to the details pane, above the child viewer. Called by the constructor.
	 */
	protected abstract void setupDetails(FormToolkit toolkit, Composite detailsPane);

	protected abstract int countApplicableItems();

	protected abstract int countExcludedItems();
}
