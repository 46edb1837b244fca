/*
 * Fills the remove-confirmation dialog with an intro naming the software, a titled table of the
 * software that depends on it, and a closing question. The title and dependant set arrive through
 * the constructor and are never changed afterwards. Both texts are built once in createContents
 * from the title. refresh, run through the managed form, pushes the set into the table and lays
 * the section out again.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.ImpliedSoftwareColumnProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.ImpliedSoftwareLabelProvider;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.common.ui.PulseSorter;

import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class RemoveImpliedParentsSectionPart extends SizzleSectionPart {

	/**
	 * Shown as-is by refresh. ArrayContentProvider turns the set into table rows, so an empty set
	 * gives an empty table.
	 */
	private Set<LazyBlueprintRequiredSoftware> impliedParents;
	private String title;

	private FormText introFormText;
	private TitledViewersScrolledComposite titledComposite;

	private TitledTableViewer impliedViewer;

	private FormText questionFormText;

	public RemoveImpliedParentsSectionPart(
			final Composite parent, final FormToolkit toolkit, final String title,
			final Set<LazyBlueprintRequiredSoftware> impliedParents ) {
		super( parent, toolkit );
		// Both fields are assigned before createContents, because getIntro and getQuestion read
		// the title while the texts are built.
		this.title = title;
		this.impliedParents = impliedParents;
		createContents( toolkit );
	}

	public void createContents( final FormToolkit toolkit ) {
		final SizzleSection section = getSection();
		section.setText( "Remove " + this.title );
		section.setImage( CommonCollabUIActivator.getImage( "/icons/sections48/remove.png" ) );

		final Composite sectionClient = toolkit.createComposite( getContentsParent(), SWT.NONE );
		section.setClient( sectionClient );
		// The cast expects setClient to have already given the client GridData; otherwise this
		// line throws.
		GridData gd = (GridData) sectionClient.getLayoutData();
		gd.verticalAlignment = GridData.FILL;

		toolkit.paintBordersFor( sectionClient );
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		sectionClient.setLayout( layout );

		introFormText = toolkit.createFormText( sectionClient, false );
		gd = new GridData( GridData.FILL_BOTH );
		// Vertical grabbing is off for the texts, so extra height goes to the table composite,
		// which grabs both ways.
		gd.grabExcessVerticalSpace = false;
		gd.widthHint = 350;
		introFormText.setLayoutData( gd );
		PulseToolkit.getDefault().adaptFormText( toolkit, introFormText );
		introFormText.setText( getIntro(), true, false );

		titledComposite = new TitledViewersScrolledComposite( sectionClient, toolkit );
		gd = new GridData( GridData.FILL_BOTH );
		gd.verticalIndent = 10;
		titledComposite.setLayoutData( gd );
		final Composite content = (Composite) titledComposite.getContent();

		// The table is parented to the scrolled composite's content and then registered with
		// addTitledSection.
		impliedViewer = new TitledTableViewer( content, toolkit,
				new ImpliedSoftwareColumnProvider(), false );

		gd = new GridData( GridData.FILL_BOTH );
		impliedViewer.getControl().setLayoutData( gd );
		impliedViewer.setContentProvider( new ArrayContentProvider() );
		impliedViewer.setLabelProvider( new ImpliedSoftwareLabelProvider() );
		impliedViewer.setSorter( new PulseSorter() );
		impliedViewer.setTitle( "Dependant Software" );

		titledComposite.addTitledSection( impliedViewer );

		questionFormText = toolkit.createFormText( sectionClient, false );
		gd = new GridData( GridData.FILL_BOTH );
		gd.grabExcessVerticalSpace = false;
		gd.widthHint = 350;
		questionFormText.setLayoutData( gd );
		PulseToolkit.getDefault().adaptFormText( toolkit, questionFormText );
		questionFormText.setText( getQuestion(), true, false );

	
		// Tab traversal covers only the table; the two form texts are skipped.
		sectionClient.setTabList( new Control[] { titledComposite } );

	}

	/**
	 * Unlike the promote section, this ignores the managed form input and always shows the set
	 * given at construction.
	 */
	public void refresh() {
		// Returns early after disposal, since every step below touches widgets.
		if (getSection().isDisposed()) {
			return;
		}

		// PulseSorter orders the rows, so the set's own iteration order does not decide what the
		// user sees.
		impliedViewer.setInput( impliedParents );

		titledComposite.refresh();

		final SizzleSection section = getSection();
		section.childrenUpdated();
		section.layout( true, true );

		// reflow on refresh
		titledComposite.layoutChildren();
	}

	/**
	 * The title is escaped before it is placed into the form markup.
	 */
	private String getIntro() {
		StringBuffer buffer = new StringBuffer();
		buffer.append( "<form><p>" );
		buffer.append( FormMarkup.escape( this.title ) );
		buffer.append( " is required by the following software also present on this profile:" );
		buffer.append( "</p></form>" );
		return buffer.toString();
	}

	/**
	 * The escaped title appears twice, so a title "Tools" gives "If you remove Tools, … Do you
	 * want to remove Tools?" in one paragraph.
	 */
	private String getQuestion() {
		StringBuffer buffer = new StringBuffer();
		buffer.append( "<form><p>" );
		buffer.append( "If you remove " );
		buffer.append( FormMarkup.escape( this.title ) );
		buffer.append( ", Pulse will automatically remove the above dependants.  " );
		buffer.append( "Do you want to remove " );
		buffer.append( FormMarkup.escape( this.title ) );
		buffer.append( "?" );
		buffer.append( "</p></form>" );
		return buffer.toString();
	}
}
