/*
 * Lists the blueprints of the current user's monitor in a one-column table, labelled by branding
 * title, and hands the selected one to the profile page view. load moves every listener to the
 * current monitor and its blueprints. A change in the user or in the monitor's blueprint set goes
 * through userChanged, which reruns load on the UI thread. A blueprint's structural and
 * requirement events only relabel its row, and dispose removes every listener the view added.
 */
package com.privavik.pulse.client.common.collab.ui.app;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IUserChangedListener;
import com.privavik.pulse.client.contrib.ui.blueprint.ILazyBlueprintListener;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsAdapter;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;

/**
 * The signed-in user's profiles. Selecting one opens it in the profile page; the list follows
 * user changes and the profiles that the user's monitor gains or loses, and shows a profile's
 * name again when its requirements (its branding: a personal name) change.
 */
public class ProfileListView extends FormView implements IUserChangedListener, ILazyBlueprintListener {

	public static final String ID = "com.privavik.pulse.client.common.collab.ui.profileListView"; //$NON-NLS-1$

	private TableViewer viewer;

	/**
	 * These are the blueprints this view listens to. They are kept apart from the monitor's list
	 * so that the same objects can be unhooked on reload or close, even if the monitor's list has
	 * changed since.
	 */
	private final List<LazyBlueprint> watched = new ArrayList<LazyBlueprint>();

	private LazyBlueprintsMonitor monitor;

	/**
	 * A change in the monitor's set of blueprints is handled like a user change for the current
	 * user id, so it reuses the deferred reload.
	 */
	private final LazyBlueprintsAdapter monitorListener = new LazyBlueprintsAdapter() {
		@Override
		public void lazyBlueprintsChanged() {
			userChanged(CommonCollabUIServices.getInstance().getUserID());
		}
	};

	@Override
	protected void createContent(IManagedForm form) {
		Composite body = form.getForm().getBody();
		body.setLayout(new GridLayout());
		// With single selection, getFirstElement is the one chosen profile. An empty selection
		// gives null, which makes the page show nothing.
		viewer = new TableViewer(body, SWT.SINGLE | SWT.FULL_SELECTION);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((LazyBlueprint) element).getBranding().getTitle();
			}
		});
		viewer.addSelectionChangedListener(e -> {
			Object first = ((IStructuredSelection) e.getSelection()).getFirstElement();
			// The page is looked up on every selection; when the profile page view is not open,
			// findView returns null and the selection is not passed on.
			ProfilePageView page = (ProfilePageView) getSite().getPage().findView(ProfilePageView.ID);
			if (page != null)
				page.setInput((LazyBlueprint) first);
		});
		CommonCollabUIServices.getInstance().addUserChangedListener(this);
		load();
	}

	private void load() {
		// monitor is null only on the first load. After that, the old monitor's listener is
		// removed before the services' current monitor replaces it, so a user switch leaves the
		// view listening to one monitor.
		if (monitor != null)
			monitor.removeListener(monitorListener);
		monitor = CommonCollabUIServices.getInstance().getBlueprintsMonitor();
		monitor.addListener(monitorListener);
		viewer.setInput(monitor.getBlueprints());
		// Old registrations go first, then every blueprint now in the monitor gets exactly one
		// addListener for this load.
		for (LazyBlueprint blueprint : watched)
			blueprint.removeListener(this);
		watched.clear();
		for (LazyBlueprint blueprint : monitor.getBlueprints()) {
			blueprint.addListener(this);
			watched.add(blueprint);
		}
	}

	private void relabel(LazyBlueprint blueprint) {
		// Blueprint events may come from any thread, so the update is posted to the display and
		// skipped once the table is gone. A null property list makes the viewer recompute the
		// row's label.
		viewer.getControl().getDisplay().asyncExec(() -> {
			if (!viewer.getControl().isDisposed())
				viewer.update(blueprint, null);
		});
	}

	public void lazyBlueprintStructuralChange(LazyBlueprint lazyBlueprint) {
		relabel(lazyBlueprint);
	}

	public void lazyBlueprintRequirementAdded(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		relabel(lazyBlueprint);
	}

	public void lazyBlueprintRequirementChanged(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		relabel(lazyBlueprint);
	}

	public void lazyBlueprintRequirementRemoved(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		relabel(lazyBlueprint);
	}

	/**
	 * State and selectable-item events leave the row as it is.
	 */
	public void lazyBlueprintStateChange(LazyBlueprint lazyBlueprint) {
	}

	public void lazyBlueprintSelectItemsUpdatedForGroup(LazyBlueprint lazyBlueprint, ClientBlueprintSelectableGroup group) {
	}

	public void lazyBlueprintSelectItemChanged(LazyBlueprint lazyBlueprint, ClientBlueprintSelectableItem item) {
	}

	@Override
	public void userChanged(int newUser) {
		// newUser is not used: load reads the monitor from the services, which by then hold the
		// new user.
		viewer.getControl().getDisplay().asyncExec(() -> {
			if (!viewer.getControl().isDisposed())
				load();
		});
	}

	@Override
	public void dispose() {
		CommonCollabUIServices.getInstance().removeUserChangedListener(this);
		// monitor was set by the load in createContent, so it is present here once the view's
		// content exists.
		monitor.removeListener(monitorListener);
		for (LazyBlueprint blueprint : watched)
			blueprint.removeListener(this);
		watched.clear();
		super.dispose();
	}
}
