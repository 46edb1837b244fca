package com.privavik.pulse.client.common.collab.ui.app;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/** The profile list on the left; the profile page and the account as tabs beside it. */
public class Perspective implements IPerspectiveFactory {

	public static final String ID = "com.privavik.pulse.client.common.collab.ui.perspective"; //$NON-NLS-1$

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		IFolderLayout main = layout.createFolder("main", IPageLayout.LEFT, 1.0f, layout.getEditorArea()); //$NON-NLS-1$
		main.addView(ProfilePageView.ID);
		main.addView(AccountView.ID);
		layout.addView(ProfileListView.ID, IPageLayout.LEFT, 0.2f, "main"); //$NON-NLS-1$
		for (String id : new String[] { ProfilePageView.ID, AccountView.ID, ProfileListView.ID })
			layout.getViewLayout(id).setCloseable(false);
	}
}
