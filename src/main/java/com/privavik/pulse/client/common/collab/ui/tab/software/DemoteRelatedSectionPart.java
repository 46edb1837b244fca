/*
 * Builds a form section that lists the optional capabilities already included for a piece of
 * required software and asks whether to stop sharing it. It warns that the related items will stop
 * being shared with it. The widgets are built once: an intro paragraph, a sorted table, a
 * fixed-height details label and a question paragraph. refresh reads a
 * LazyBlueprintRequiredSoftware from the managed form's input, gives it to the label provider,
 * fills the table and rewrites both paragraphs. Selecting a row asks the label provider for that
 * row's installable unit and shows the unit's ID and version in the details label.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.InstalledRelatedSoftwareColumnProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.InstalledRelatedSoftwareLabelProvider;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintCatalogSoftwareRequiredCapability;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.common.ui.PulseSorter;

import java.text.MessageFormat;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DemoteRelatedSectionPart extends SizzleSectionPart {

	private FormText introFormText;
	private TitledViewersScrolledComposite titledComposite;
	private TitledTableViewer relatedViewer;
	/**
	 * Kept as a field because refresh passes it the current software and the selection listener
	 * uses it to look up installable units.
	 */
	private InstalledRelatedSoftwareLabelProvider labelProvider;
	protected Label relatedDetailsLabel;
	private FormText questionFormText;

	public DemoteRelatedSectionPart( Composite parent, FormToolkit toolkit ) {
		super( parent, toolkit );
		createContents(toolkit);
	}

	public void createContents( FormToolkit toolkit ) {
		SizzleSection section = getSection();
		section.setText("Stop Sharing Related Software");
		section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/demote.png"));
		
		Composite container = toolkit.createComposite(getContentsParent(), SWT.NONE);
		section.setClient( container );
		GridData gd = (GridData) container.getLayoutData();
		gd.verticalAlignment = SWT.FILL;
		toolkit.paintBordersFor( container );
		
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		container.setLayout( layout );

		introFormText = toolkit.createFormText(container, false);
		GridData fgd = new GridData(SWT.FILL, SWT.FILL, true, false);
		fgd.widthHint = 350; // control page size
		introFormText.setLayoutData(fgd);
		PulseToolkit.getDefault().adaptFormText(toolkit, introFormText);
		introFormText.setText(getIntro(null), true, false);

		titledComposite = new TitledViewersScrolledComposite( container, toolkit );
		GridData scrolledGD = new GridData( SWT.FILL, SWT.FILL, true, true );
		scrolledGD.verticalIndent = 10;
		titledComposite.setLayoutData( scrolledGD );

		Composite viewerContainer = (Composite) titledComposite.getContent();
		relatedViewer = new TitledTableViewer( viewerContainer, toolkit, new InstalledRelatedSoftwareColumnProvider(), false );
		GridData viewerGD = new GridData( SWT.FILL, SWT.FILL, true, true );
		relatedViewer.getControl().setLayoutData( viewerGD );
		relatedViewer.setContentProvider( new ArrayContentProvider() );
		labelProvider = new InstalledRelatedSoftwareLabelProvider();
		relatedViewer.setLabelProvider( labelProvider );
		relatedViewer.setSorter( new PulseSorter() );
		relatedViewer.setTitle( "Related Software" );
		titledComposite.addTitledSection( relatedViewer );
		// The blank two-line text " \n " keeps the label from starting out empty; an empty
		// selection resets it to the same text.
		relatedDetailsLabel = toolkit.createLabel(
				container, " \n ", SWT.WRAP
				);
		GridData rdgd = new GridData( SWT.FILL, SWT.TOP, false, false );
		rdgd.widthHint = 125; // control page size
		// A temporary GC measures the label font's line height. At 15 pixels the height hint
		// becomes 45, which reserves three lines so the layout does not shift when the details
		// text changes. The GC holds a native resource, so it is disposed right after measuring.
		GC gc = new GC( getSection().getShell() );
		gc.setFont(relatedDetailsLabel.getFont());
		rdgd.heightHint = gc.getFontMetrics().getHeight() * 3;
		gc.dispose();
		relatedDetailsLabel.setLayoutData(rdgd);
		titledComposite.addSelectionListener( new ISelectionChangedListener() {

			public void selectionChanged( SelectionChangedEvent event ) {
				StructuredSelection ss = (StructuredSelection) event.getSelection();
				// An empty selection clears the details back to the blank two-line text.
				if (ss.isEmpty()) {
					relatedDetailsLabel.setText(" \n ");
					return;
				}

				Object nodeElem = ss.getFirstElement();
				String versionDescText = " \n ";
				// Only catalog capability rows produce details; any other element leaves the blank
				// text in place.
				if (nodeElem instanceof LazyBlueprintCatalogSoftwareRequiredCapability) {
					LazyBlueprintCatalogSoftwareRequiredCapability req = (LazyBlueprintCatalogSoftwareRequiredCapability) nodeElem;
					IInstallableUnit iu = labelProvider.lookupIU(req);
					// Units marked as categories get no details text.
					if (!("true".equals(iu.getProperty("org.eclipse.equinox.p2.type.category")))) {
						// In MessageFormat, the doubled quote yields one apostrophe. For an ID
						// "a.b.feature.group" at version 1.0.0, the label reads "Feature's ID is
						// a.b and latest version on the site is 1.0.0."
						versionDescText = MessageFormat.format(
								"Feature''s ID is {0} and latest version on the site is {1}.",
								trim(iu.getId()),
								iu.getVersion()
								);
					}
				}
				relatedDetailsLabel.setText(versionDescText);
			}
		} );
		
		questionFormText = toolkit.createFormText(container, false);
		GridData qgd = new GridData(SWT.FILL, SWT.FILL, true, false);
		qgd.widthHint = 350; // control page size
		questionFormText.setLayoutData(qgd);
		PulseToolkit.getDefault().adaptFormText(toolkit, questionFormText);
		questionFormText.setText(getQuestion(null), true, false);
		
		container.setTabList( new Control[] { titledComposite } );
	}

	public void refresh() {
		if( getSection().isDisposed() )
			return;

		LazyBlueprintRequiredSoftware sw = (LazyBlueprintRequiredSoftware) getManagedForm().getInput();
		// The software is set before setInput, so the label lookups made while the viewer fills
		// its rows see the current software.
		labelProvider.setSoftware(sw);
		// The table shows the included optional capabilities of the input software, not its
		// implied requirements.
		relatedViewer.setInput(sw.getIncludedOptionalCapabilities());

		introFormText.setText(getIntro(sw), true, false);
		questionFormText.setText(getQuestion(sw), true, false);
		
		titledComposite.refresh();
		SizzleSection section = getSection();
		section.childrenUpdated();
		section.layout(true, true);
		// Both paragraphs and the table rows change size on refresh, so cached sizes are flushed
		// for all descendants before the scrolled composite lays out its children again.
		titledComposite.layoutChildren();
	}
	
	/**
	 * For a title T, this returns form markup that reads "T has the following related software
	 * that has already been included on the profile." A null target gives the placeholder shown
	 * before any input.
	 */
	private String getIntro(LazyBlueprintRequiredSoftware target) {
		if (target == null) {
			return "<form><p>This will change</p></form>";
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("<form><p>");
		buffer.append(FormMarkup.escape(target.getTitle()));
		buffer.append(" has the following related software that has already been included on the profile.");
		buffer.append("</p></form>");
		return buffer.toString();
	}
	/**
	 * The escaped title appears twice, once in the warning and once in the question. A null target
	 * gives the same placeholder as getIntro.
	 */
	private String getQuestion(LazyBlueprintRequiredSoftware target) {
		if (target == null) {
			return "<form><p>This will change</p></form>";
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("<form><p>");
		buffer.append("If you stop sharing ");
		buffer.append(FormMarkup.escape(target.getTitle()));
		buffer.append(", Pulse will stop sharing the related software automatically.  ");
		buffer.append("Do you want to stop sharing ");
		buffer.append(FormMarkup.escape(target.getTitle()));
		buffer.append("?");
		buffer.append("</p></form>");
		return buffer.toString();
	}

	/**
	 * Removes one trailing ".feature.group" (14 characters). For "a.b.feature.group" (17
	 * characters) it keeps substring(0, 3), which is "a.b"; text without that suffix is returned
	 * as is.
	 */
	private String trim (String text) {
		if (text.endsWith(".feature.group")) {
			return text.substring(0, text.length() - ".feature.group".length());
		}
		return text;
	}
}
