package com.privavik.pulse.client.common.collab.ui.tests.inside;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/** Sharing the demo profile, as the demo account. */
public class ShareScenarios {

	/**
	 * J18: Add... in Collaborative Users invites a new address (with its display name) into a new
	 * group; the stand-in keeps the invitation mail with its ID.
	 */
	public static class InviteMoreCollaborators extends UiScenario {
		@Override
		protected void runInUi() {
			SoftwareScenarios.tab("Collaboration"); //$NON-NLS-1$
			Table users = find(ProfileScenarios.section("Collaborative Users"), Table.class, t -> true); //$NON-NLS-1$
			whenShellOpens("the invite wizard", shell -> shell.getText().equals("Profiles"), wizard -> { //$NON-NLS-1$ //$NON-NLS-2$
				find(wizard, Text.class, t -> t.isVisible() && t.getEditable() && t.getText().isEmpty()).setText("newbie@example.com"); //$NON-NLS-1$
				whenShellOpens("Invite to Use Pulse?", invite -> { //$NON-NLS-1$
					find(invite, Text.class, t -> t.getEditable()).setText("Newbie"); //$NON-NLS-1$
					press(invite, "Invite"); //$NON-NLS-1$
				});
				press(wizard, "Add to Invite"); //$NON-NLS-1$
				press(wizard, "Next >"); //$NON-NLS-1$
				press(wizard, "Next >"); //$NON-NLS-1$
				press(wizard, "Invite"); //$NON-NLS-1$
			});
			SoftwareScenarios.contextMenu(users, "Add..."); //$NON-NLS-1$
			check();
			Path mail = Path.of(System.getProperty("collab.standin.dir"), "mail", "newbie@example.com.txt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			waitFor("the invitation mail", () -> Files.isRegularFile(mail)); //$NON-NLS-1$
			try {
				String text = Files.readString(mail);
				assertTrue(text.matches("(?s).*Invitation ID: \\w{4}-\\w{3}-\\w{4}.*"), text); //$NON-NLS-1$
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** J19: Resend Invite on the Demo Team row sends the invitation again to its members. */
	public static class ResendInvitation extends UiScenario {
		@Override
		protected void runInUi() {
			SoftwareScenarios.tab("Collaboration"); //$NON-NLS-1$
			Table users = find(ProfileScenarios.section("Collaborative Users"), Table.class, t -> true); //$NON-NLS-1$
			users.setSelection(1); // Demo Team
			users.notifyListeners(SWT.Selection, new Event());
			whenShellOpens("Invitation Resend", done -> press(done, "OK")); //$NON-NLS-1$ //$NON-NLS-2$
			SoftwareScenarios.contextMenu(users, "Resend Invite"); //$NON-NLS-1$
			check();
			Path mail = Path.of(System.getProperty("collab.standin.dir"), "mail", "second@example.com.txt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			waitFor("the mail to the team's other member", () -> Files.isRegularFile(mail)); //$NON-NLS-1$
		}
	}
}
