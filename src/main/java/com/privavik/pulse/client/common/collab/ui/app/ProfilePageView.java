package com.privavik.pulse.client.common.collab.ui.app;

import com.privavik.pulse.client.common.collab.ui.LazyBlueprintDirectHostsService;
import com.privavik.pulse.client.common.collab.ui.section.general.AboutThisProfileSectionPart;
import com.privavik.pulse.client.common.collab.ui.section.general.BigButtonViewer;
import com.privavik.pulse.client.common.collab.ui.section.general.PendingChangesSectionPart;
import com.privavik.pulse.client.common.collab.ui.tab.collaboration.CollaborationTab;
import com.privavik.pulse.client.common.collab.ui.tab.overview.OverviewTab;
import com.privavik.pulse.client.common.collab.ui.tab.software.SoftwareTab;
import com.privavik.pulse.client.contrib.ui.blueprint.AbstractClientBlueprintTab;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The selected profile: About This Profile and Pending Changes beside a tab folder that holds
 * each tab that should show for it. A tab's content is built when the tab is first selected.
 */
public class ProfilePageView extends FormView {

	public static final String ID = "com.privavik.pulse.client.common.collab.ui.profilePageView"; //$NON-NLS-1$

	/** The profile tabs, by title (the titles that the sections' links name). */
	private final Map<String, AbstractClientBlueprintTab> tabs = new LinkedHashMap<>();

	private CTabFolder tabFolder;

	/** The page's own parts; every other part of the form belongs to the tabs of the shown profile. */
	private IFormPart about, pending;

	public ProfilePageView() {
		tabs.put("Overview", new OverviewTab()); //$NON-NLS-1$
		tabs.put("Software", new SoftwareTab()); //$NON-NLS-1$
		tabs.put("Collaboration", new CollaborationTab()); //$NON-NLS-1$
	}

	@Override
	protected void createContent(IManagedForm form) {
		Composite body = form.getForm().getBody();
		body.setLayout(new GridLayout(2, false));
		FormToolkit toolkit = form.getToolkit();

		Composite left = toolkit.createComposite(body);
		left.setLayout(new GridLayout());
		GridData leftData = new GridData(SWT.FILL, SWT.FILL, false, true);
		leftData.widthHint = 320;
		left.setLayoutData(leftData);
		AboutThisProfileSectionPart about = new AboutThisProfileSectionPart(left, toolkit);
		this.about = about;
		about.getSection().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		form.addPart(about);
		BigButtonViewer runButton = new BigButtonViewer(left, SWT.NONE, toolkit);
		runButton.getControl().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// the run button and the pending changes change size together when the profile's state
		// changes: the column is laid out again once both have
		runButton.setLayoutRunnable(() -> left.getDisplay().asyncExec(() -> {
			if (!left.isDisposed()) {
				left.layout(true, true);
				// and made wide enough for About This Profile's values (the sync state) to show whole
				leftData.widthHint = Math.max(320, about.getSection().computeSize(SWT.DEFAULT, SWT.DEFAULT).x
						+ 2 * ((GridLayout) left.getLayout()).marginWidth);
				body.layout(true);
				form.reflow(true);
			}
		}));
		PendingChangesSectionPart pending = new PendingChangesSectionPart(left, toolkit, runButton);
		this.pending = pending;
		pending.getSection().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		form.addPart(pending);

		tabFolder = new CTabFolder(body, SWT.BORDER | SWT.FLAT);
		toolkit.adapt(tabFolder);
		GridData tabsData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// the tabs take the size the page has: a tab's content does not make the page taller or
		// wider (a tab's sections scroll, wrap, or are laid out, within it)
		tabsData.heightHint = 1;
		tabsData.widthHint = 1;
		tabFolder.setLayoutData(tabsData);
		tabFolder.addListener(SWT.Selection, e -> createTabContents((CTabItem) e.item));
	}

	/** Shows the profile, or nothing for null; the tabs are those that should show for it. */
	public void setInput(LazyBlueprint blueprint) {
		LazyBlueprintDirectHostsService.disable();
		// the tabs' parts and the sections that they added go, and their listeners with them
		for (IFormPart part : managedForm.getParts())
			if (part != about && part != pending) {
				managedForm.removePart(part);
				part.dispose();
			}
		for (CTabItem item : tabFolder.getItems()) {
			item.getControl().dispose();
			item.dispose();
		}
		managedForm.getForm().setText(blueprint == null ? getPartName() : blueprint.getBranding().getTitle());
		if (blueprint != null) {
			LazyBlueprintDirectHostsService.enableFor(blueprint);
			for (Map.Entry<String, AbstractClientBlueprintTab> tab : tabs.entrySet()) {
				if (!tab.getValue().shouldShowFor(blueprint))
					continue;
				ClientBlueprintTabFormPart part = tab.getValue().createFormPart();
				CTabItem item = new CTabItem(tabFolder, SWT.NONE);
				item.setText(tab.getKey());
				item.setControl(managedForm.getToolkit().createComposite(tabFolder));
				item.setData(part);
				part.setTab(item);
				managedForm.addPart(part);
			}
		}
		managedForm.setInput(blueprint);
		if (tabFolder.getItemCount() > 0) {
			tabFolder.setSelection(0);
			createTabContents(tabFolder.getItem(0));
		}
		managedForm.reflow(true);
	}

	private void createTabContents(CTabItem item) {
		Composite composite = (Composite) item.getControl();
		if (composite.getChildren().length == 0) {
			((ClientBlueprintTabFormPart) item.getData()).createContents(composite);
			composite.layout(true);
			managedForm.refresh();
		}
	}
}
