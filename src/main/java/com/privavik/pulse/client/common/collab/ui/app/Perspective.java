package com.privavik.pulse.client.common.collab.ui.app;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/** The profile list on the left, the profile page in the middle, the account on the right. */
public class Perspective implements IPerspectiveFactory {

	public static final String ID = "com.privavik.pulse.client.common.collab.ui.perspective"; //$NON-NLS-1$

	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		layout.addStandaloneView(ProfilePageView.ID, true, IPageLayout.LEFT, 1.0f, editorArea);
		layout.addStandaloneView(ProfileListView.ID, true, IPageLayout.LEFT, 0.2f, ProfilePageView.ID);
		layout.addStandaloneView(AccountView.ID, true, IPageLayout.RIGHT, 0.7f, ProfilePageView.ID);
	}
}
