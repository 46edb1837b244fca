package com.privavik.pulse.client.common.collab.ui.app;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IUserChangedListener;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsAdapter;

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
 * user changes and the profiles that the user's monitor gains or loses.
 */
public class ProfileListView extends FormView implements IUserChangedListener {

	public static final String ID = "com.privavik.pulse.client.common.collab.ui.profileListView"; //$NON-NLS-1$

	private TableViewer viewer;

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
			ProfilePageView page = (ProfilePageView) getSite().getPage().findView(ProfilePageView.ID);
			if (page != null)
				page.setInput((LazyBlueprint) first);
		});
		CommonCollabUIServices.getInstance().addUserChangedListener(this);
		load();
	}

	private void load() {
		CommonCollabUIServices.getInstance().getBlueprintsMonitor().addListener(monitorListener);
		viewer.setInput(CommonCollabUIServices.getInstance().getBlueprintsMonitor().getBlueprints());
	}

	@Override
	public void userChanged(int newUser) {
		viewer.getControl().getDisplay().asyncExec(() -> {
			if (!viewer.getControl().isDisposed())
				load();
		});
	}

	@Override
	public void dispose() {
		CommonCollabUIServices.getInstance().removeUserChangedListener(this);
		CommonCollabUIServices.getInstance().getBlueprintsMonitor().removeListener(monitorListener);
		super.dispose();
	}
}
