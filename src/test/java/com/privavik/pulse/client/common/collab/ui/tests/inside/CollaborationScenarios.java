package com.privavik.pulse.client.common.collab.ui.tests.inside;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.UserPermissionServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.widgets.FormText;

/**
 * The Collaboration tab's collaborators and pages: the third member changes and stops the sharing
 * of the third profile with the second member, who then finds it orphaned.
 */
public class CollaborationScenarios {

	static Table users() {
		return UiScenario.find(ProfileScenarios.section("Collaborative Users"), Table.class, t -> true); //$NON-NLS-1$
	}

	/** Selects the row of Collaborative Users whose name is text. */
	static void select(String text) {
		Table users = users();
		for (int i = 0; i < users.getItemCount(); i++)
			if (users.getItem(i).getText(0).equals(text))
				users.setSelection(i);
		users.notifyListeners(SWT.Selection, new Event());
	}

	/** The level shown for the row of Collaborative Users whose name is text. */
	static String level(String text) {
		for (int i = 0; i < users().getItemCount(); i++)
			if (users().getItem(i).getText(0).equals(text))
				return users().getItem(i).getText(1);
		throw new AssertionError(text);
	}

	static boolean menuItemEnabled(String text) {
		Menu menu = users().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems())
			if (text.equals(item.getText()))
				return item.isEnabled();
		throw new AssertionError(text);
	}

	/**
	 * Edit... makes the second member read-only, shown at once and stored by the sync; the
	 * only owner cannot demote himself. Only an owner or resharer may change collaborators.
	 */
	public static class ChangePermissionLevel extends UiScenario {
		@Override
		protected void runInUi() {
			ShareScenarios.logIn(this, "third@example.com"); //$NON-NLS-1$
			ShareScenarios.openCollaboration("Third Profile"); //$NON-NLS-1$
			assertTrue(UserPermissionServices.canChangeCollaborativeUsers(CommonCollabUIServices.getInstance().getUser(),
					ProfileScenarios.shown()));
			select("Second User"); //$NON-NLS-1$
			whenShellOpens("Edit Profile Permissions", dialog -> { //$NON-NLS-1$
				SoftwareScenarios.tick(find(dialog, Table.class, t -> true), 1, false);
				press(dialog, "OK"); //$NON-NLS-1$
			});
			SoftwareScenarios.contextMenu(users(), "Edit..."); //$NON-NLS-1$
			check();
			assertEquals("Read-only", level("Second User")); //$NON-NLS-1$ //$NON-NLS-2$
			select("Third User (you)"); //$NON-NLS-1$
			whenShellOpens("Edit Profile Permissions", dialog -> { //$NON-NLS-1$
				whenShellOpens("Last Owner Removed", refused -> press(refused, "OK")); //$NON-NLS-1$ //$NON-NLS-2$
				SoftwareScenarios.tick(find(dialog, Table.class, t -> true), 0, false);
				press(dialog, "OK"); //$NON-NLS-1$
			});
			SoftwareScenarios.contextMenu(users(), "Edit..."); //$NON-NLS-1$
			check();
			assertEquals("Owner", level("Third User (you)")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static class PermissionLevelStored extends ShareScenarios.SharingStarted {
		{
			path = "//profile[@id='bp-3']/scope[@name='SHARED']/member[@member-id='2']/@permissions"; //$NON-NLS-1$
			value = ""; //$NON-NLS-1$
		}
	}

	/** Edit... keeps the reshare permission that its list does not show. */
	public static class ReshareKept extends UiScenario {
		@Override
		protected void runInUi() {
			select("Second User"); //$NON-NLS-1$
			((ClientBlueprintSharedWithMember) users().getSelection()[0].getData())
					.setPermissions(EnumSet.of(ClientBlueprintSharedWithMember.Permission.RESHARE));
			whenShellOpens("Edit Profile Permissions", dialog -> press(dialog, "OK")); //$NON-NLS-1$ //$NON-NLS-2$
			SoftwareScenarios.contextMenu(users(), "Edit..."); //$NON-NLS-1$
			check();
			assertEquals("Reshare", level("Second User")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Remove stops sharing with the second member; removing yourself is not offered. */
	public static class StopSharing extends UiScenario {
		@Override
		protected void runInUi() {
			select("Third User (you)"); //$NON-NLS-1$
			assertFalse(menuItemEnabled("Remove")); //$NON-NLS-1$
			select("Second User"); //$NON-NLS-1$
			SoftwareScenarios.contextMenu(users(), "Remove"); //$NON-NLS-1$
		}
	}

	public static class SharingStopped extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			waitFor("the summary page", () -> ProfileScenarios.section("Share with a Team").isVisible()); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("0", SoftwareScenarios.server("count(//profile[@id='bp-3']/scope[@name='SHARED']/member[@member-id='2'])")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * For the second member the third profile is orphaned; its page says why, may not
	 * change collaborators, and its link opens the Software tab.
	 */
	public static class Orphaned extends UiScenario {
		@Override
		protected void runInUi() {
			ShareScenarios.logIn(this, "second@example.com"); //$NON-NLS-1$
			ShareScenarios.openCollaboration("Third Profile"); //$NON-NLS-1$
			assertTrue(ProfileScenarios.section("Orphaned from Pulse Server").isVisible()); //$NON-NLS-1$
			assertFalse(UserPermissionServices.canChangeCollaborativeUsers(CommonCollabUIServices.getInstance().getUser(),
					ProfileScenarios.shown()));
			FormText text = find(ProfileScenarios.section("Orphaned from Pulse Server"), FormText.class, //$NON-NLS-1$
					t -> text(t).contains("software")); //$NON-NLS-1$
			SoftwareScenarios.followLink(text, 1);
		}
	}

	public static class SoftwareTabShown extends UiScenario {
		@Override
		protected void runInUi() {
			SoftwareScenarios.waitForTab("Software"); //$NON-NLS-1$
		}
	}
}
