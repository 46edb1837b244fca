/*
 * Builds a form section that asks whether to stop sharing the software a given item implies. It
 * shows an intro paragraph, a sorted table of the implied items and a closing question. The
 * constructor builds every widget once, with placeholder markup. refresh then reads a
 * LazyBlueprintRequiredSoftware from the managed form's input, fills the table with its implied
 * requirements, rewrites both paragraphs around the item's title and lays the section out again.
 * The widgets live in fields that refresh reuses, so createContents has to run before refresh.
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

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DemoteImpliedSectionPart extends SizzleSectionPart {

	/**
	 * These widgets are created in createContents and updated by refresh, which relies on them not
	 * being null.
	 */
	private FormText introFormText;
	private TitledViewersScrolledComposite titledComposite;
	private TitledTableViewer impliedViewer;
	private FormText questionFormText;

	public DemoteImpliedSectionPart( Composite parent, FormToolkit toolkit ) {
		super( parent, toolkit );
		createContents(toolkit);
	}

	public void createContents( FormToolkit toolkit ) {
		SizzleSection section = getSection();
		section.setText("Stop Sharing Software");
		section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/demote.png"));
		
		// The client composite holds every widget of the section; the cast below assumes it
		// already carries GridData, and only its vertical alignment is changed so it fills the
		// section's height.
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
		// No input exists yet, so getIntro(null) supplies placeholder markup; the flags make
		// FormText parse the form tags and leave URLs as plain text.
		introFormText.setText(getIntro(null), true, false);

		titledComposite = new TitledViewersScrolledComposite( container, toolkit );
		GridData scrolledGD = new GridData( SWT.FILL, SWT.FILL, true, true );
		// A 10 pixel indent separates the table from the intro paragraph above it.
		scrolledGD.verticalIndent = 10;
		titledComposite.setLayoutData( scrolledGD );

		Composite viewerContainer = (Composite) titledComposite.getContent();
		impliedViewer = new TitledTableViewer( viewerContainer, toolkit, new ImpliedSoftwareColumnProvider(), false );
		GridData viewerGD = new GridData( SWT.FILL, SWT.FILL, true, true );
		impliedViewer.getControl().setLayoutData( viewerGD );
		// ArrayContentProvider lets refresh pass the implied requirements straight in as the
		// viewer input, as an array or collection.
		impliedViewer.setContentProvider( new ArrayContentProvider() );
		impliedViewer.setLabelProvider( new ImpliedSoftwareLabelProvider() );
		impliedViewer.setSorter( new PulseSorter() );
		impliedViewer.setTitle( "Implied Software" );
		titledComposite.addTitledSection( impliedViewer );
		
		questionFormText = toolkit.createFormText(container, false);
		GridData qgd = new GridData(SWT.FILL, SWT.FILL, true, false);
		qgd.widthHint = 350; // control page size
		questionFormText.setLayoutData(qgd);
		PulseToolkit.getDefault().adaptFormText(toolkit, questionFormText);
		questionFormText.setText(getQuestion(null), true, false);
		
		// Keyboard tab traversal inside the container reaches only the table area and skips both
		// form texts.
		container.setTabList( new Control[] { titledComposite } );
	}

	public void refresh() {
		// refresh can be called after the section widget is gone, so it returns before touching
		// any disposed control.
		if( getSection().isDisposed() )
			return;

		// The managed form's input must be a LazyBlueprintRequiredSoftware, or this cast fails.
		LazyBlueprintRequiredSoftware sw = (LazyBlueprintRequiredSoftware) getManagedForm().getInput();
		impliedViewer.setInput(sw.getImpliedRequirements());

		introFormText.setText(getIntro(sw), true, false);
		questionFormText.setText(getQuestion(sw), true, false);
		
		titledComposite.refresh();
		SizzleSection section = getSection();
		section.childrenUpdated();
		// Both paragraphs and the table rows change size, so layout(true, true) flushes cached
		// sizes for all descendants before the scrolled composite re-lays its children.
		section.layout(true, true);
		titledComposite.layoutChildren();
	}
	
	/**
	 * Builds FormText markup from the target's title. For a title T the result is "<form><p>" +
	 * FormMarkup.escape(T) + " requires the following software to operate properly.</p></form>". A
	 * null target yields the placeholder that createContents shows.
	 */
	private String getIntro(LazyBlueprintRequiredSoftware target) {
		if (target == null) {
			return "<form><p>This will change</p></form>";
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("<form><p>");
		buffer.append(FormMarkup.escape(target.getTitle()));
		buffer.append(" requires the following software to operate properly.");
		buffer.append("</p></form>");
		return buffer.toString();
	}
	/**
	 * Builds the closing question around the escaped title, inside the same form and paragraph
	 * tags. A null target gives the same placeholder as getIntro.
	 */
	private String getQuestion(LazyBlueprintRequiredSoftware target) {
		if (target == null) {
			return "<form><p>This will change</p></form>";
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("<form><p>");
		buffer.append("You can stop sharing all of these now if you want.  To change this ");
		buffer.append("later, you will need to view the details of ");
		buffer.append(FormMarkup.escape(target.getTitle()));
		buffer.append(".  Would you like to stop sharing the required software at this time?");
		buffer.append("</p></form>");
		return buffer.toString();
	}
}
