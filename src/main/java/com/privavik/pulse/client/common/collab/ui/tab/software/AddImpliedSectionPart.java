/*
 * A form section showing the software that must come along when a chosen item is added.
 * createContents runs from the constructor and builds an intro text, a titled and sorted table of
 * required software, and a closing question. refresh, driven by the managed form, loads the stored
 * set into the table, rebuilds both texts from the form input and re-lays out the section. Until
 * the first refresh, both texts show a placeholder produced by passing null.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.ImpliedSoftwareColumnProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.ImpliedSoftwareLabelProvider;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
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

public class AddImpliedSectionPart extends SizzleSectionPart {

	private TitledViewersScrolledComposite titledComposite;

	
	private FormText introFormText;
	private FormText questionFormText;
	
	
	private TitledTableViewer impliedViewer;
	
	/**
	 * Held by reference and given to the viewer as input on every refresh, not once at build time.
	 */
	private Set<ClientCatalogSoftware> impliedSoftware;
	
	public AddImpliedSectionPart(Composite parent, FormToolkit toolkit, 
			Set<ClientCatalogSoftware> impliedSoftware) {
		super(parent, toolkit);
		this.impliedSoftware = impliedSoftware;
		createContents(toolkit);
	}
	
	public void createContents(FormToolkit toolkit) {
		
		SizzleSection sec = getSection();
		
		sec.setText("Add Software");
		sec.setImage(CommonCollabUIActivator.getImage("/icons/sections48/add.png"));
		
		Composite comp = toolkit.createComposite(getContentsParent(),
				SWT.NONE);
		sec.setClient(comp);
		((GridData)comp.getLayoutData()).verticalAlignment = SWT.FILL;
		toolkit.paintBordersFor(comp);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		comp.setLayout(layout);
		
		introFormText = toolkit.createFormText(comp, false);
		GridData gd;
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.widthHint = 350;
		introFormText.setLayoutData(gd);
		PulseToolkit.getDefault().adaptFormText(toolkit, introFormText);
		// No form input exists yet during construction, so null yields the placeholder paragraph.
		introFormText.setText(getIntro(null), true, false);
		
		titledComposite = new TitledViewersScrolledComposite(comp, toolkit);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.verticalIndent = 10;
		titledComposite.setLayoutData(gd);
		
		// The table lives inside the scrolled composite's content area so long lists scroll
		// instead of growing the dialog.
		Composite contents = (Composite)titledComposite.getContent();
		impliedViewer = new TitledTableViewer(contents,
				toolkit, new ImpliedSoftwareColumnProvider(), false);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		Control control = impliedViewer.getControl();
		control.setLayoutData(gridData);
		// ArrayContentProvider accepts any Collection, so the Set can be the input directly;
		// PulseSorter then orders the rows regardless of set iteration order.
		impliedViewer.setContentProvider(new ArrayContentProvider());
		impliedViewer.setLabelProvider(new ImpliedSoftwareLabelProvider());
		impliedViewer.setSorter(new PulseSorter());
		impliedViewer.setTitle("Required Software");
		titledComposite.addTitledSection(impliedViewer);

		questionFormText = toolkit.createFormText(comp, false);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.widthHint = 350;
		questionFormText.setLayoutData(gd);
		PulseToolkit.getDefault().adaptFormText(toolkit, questionFormText);
		questionFormText.setText(getQuestion(null), true, false);
		
		//fix the tab order so that the introFormText and the questionFormText are not tab stops
		comp.setTabList(new Control[]{titledComposite});
	}

	@Override
	public void refresh() {
		// Skips all work once the section's widgets are gone, since every later call touches
		// disposed controls.
		if (getSection().isDisposed()) {
			return;
		}
		impliedViewer.setInput(impliedSoftware);
		
		// The cast assumes the owning dialog set a ClientCatalogSoftware as form input.
		ClientCatalogSoftware software = (ClientCatalogSoftware)getManagedForm().getInput();
		introFormText.setText(getIntro(software), true, false);
		questionFormText.setText(getQuestion(software), true, false);
		
		// The viewer and texts change size with new content, so the titled composite, the section
		// and its children are laid out again in this order.
		titledComposite.refresh();
		SizzleSection sec = getSection();
		sec.childrenUpdated();
		sec.layout(true, true);
		titledComposite.layoutChildren();
	}

	
	/**
	 * Returns the placeholder for null; otherwise it embeds the title in a single FormText
	 * paragraph. The title goes through FormMarkup.escape because the text is parsed as tags.
	 */
	private String getIntro(ClientCatalogSoftware software) {
		if(software == null)
			return "<form><p>This will change</p></form>";
		
		StringBuffer buf = new StringBuffer();
		buf.append("<form><p>Adding ");
		buf.append(FormMarkup.escape(software.getTitle()));
		buf.append(" requires the following software to operate properly.");
		buf.append("</p></form>");
		
		return buf.toString();
	}
	
	/**
	 * Same null rule as getIntro; the escaped title appears twice, once in the explanation and
	 * once in the closing question.
	 */
	private String getQuestion(ClientCatalogSoftware software) {
		if(software == null)
			return "<form><p>This will change</p></form>";
		
		StringBuffer buf = new StringBuffer();
		
		buf.append("<form><p>");
		buf.append("If you add ");
		buf.append(FormMarkup.escape(software.getTitle()));
		buf.append(", Pulse will ensure the required software is" +
					" on this profile and automatically add it if necessary.  " +
					"Do you want to add ");
		buf.append(FormMarkup.escape(software.getTitle()));
		buf.append("?</p></form>");
		return buf.toString();
	}
}
