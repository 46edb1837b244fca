package com.privavik.pulse.client.common.collab.ui.tests.inside;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.app.ProfileListView;
import com.privavik.pulse.client.common.collab.ui.app.ProfilePageView;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Sharing profiles: the demo account invites more collaborators to the demo profile; the third
 * member accepts an invitation and starts sharing the third profile; the second member starts a
 * team of one with the second profile.
 */
public class ShareScenarios {

	/** The profiles list. */
	static Table profiles() {
		return UiScenario.find(ProfileScenarios.view(ProfileListView.ID).getSite().getShell(),
				Table.class, t -> true);
	}

	/** The titles in the profiles list. */
	static String listed() {
		return Arrays.toString(Arrays.stream(profiles().getItems()).map(i -> i.getText()).toArray());
	}

	/** The launcher flow's wizard, titled with the product name, like the window. */
	static boolean wizard(Shell shell) {
		return shell.getText().equals("Profiles"); //$NON-NLS-1$
	}

	/** Logs in as the seed's member (password "demo") with File > Log In... */
	static void logIn(UiScenario scenario, String email) {
		scenario.whenShellOpens("Login", wizard -> { //$NON-NLS-1$
			AccountScenarios.fillLogin(wizard, email, "demo", false); //$NON-NLS-1$
			UiScenario.press(wizard, "Finish"); //$NON-NLS-1$
		});
		UiScenario.menu("File", "Log In..."); //$NON-NLS-1$ //$NON-NLS-2$
		scenario.check();
		int user = CommonCollabUIServices.getInstance().getUserID();
		UiScenario.waitFor("the list of " + email, () -> profiles().getItemCount() > 0 //$NON-NLS-1$
				&& Arrays.stream(profiles().getItems()).allMatch(i -> ((LazyBlueprint) i.getData()).getUserID() == user));
	}

	/** Selects the profile in the list and shows its Collaboration tab. */
	static void openCollaboration(String title) {
		Table list = profiles();
		UiScenario.waitFor(title + " in the list", () -> listed().contains(title)); //$NON-NLS-1$
		for (int i = 0; i < list.getItemCount(); i++)
			if (list.getItem(i).getText().equals(title))
				list.setSelection(i);
		list.notifyListeners(SWT.Selection, new Event());
		UiScenario.waitFor(title + "'s page", () -> UiScenario.find(ProfileScenarios.view(ProfilePageView.ID).getSite().getShell(), ScrolledForm.class, //$NON-NLS-1$
				f -> title.equals(f.getText())) != null);
		SoftwareScenarios.tab("Collaboration"); //$NON-NLS-1$
	}

	/** What follows the label in the last mail to the address, e.g. its invitation ID. */
	static String mailed(String address, String label) {
		try {
			Matcher value = Pattern.compile(Pattern.quote(label) + "(\\S+)").matcher( //$NON-NLS-1$
					Files.readString(Path.of(System.getProperty("collab.standin.dir"), "mail", address + ".txt"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(value.find(), label);
			return value.group(1);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Add... in Collaborative Users invites a new address (with its display name) into a new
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

	/** Resend Invite on the Demo Team row sends the invitation again to its members. */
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

	/**
	 * The third member, on the summary page of a profile shared with nobody, joins by the ID
	 * of the mail to newbie@example.com (a 12-character ID leaves Join disabled) and accepts.
	 */
	public static class AcceptInvitation extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			logIn(this, "third@example.com"); //$NON-NLS-1$
			openCollaboration("Third Profile"); //$NON-NLS-1$
			Text id = find(ProfileScenarios.section("Accept an Invitation"), Text.class, t -> t.getEditable()); //$NON-NLS-1$
			Button join = find(ProfileScenarios.section("Accept an Invitation"), Button.class, "Join"); //$NON-NLS-1$ //$NON-NLS-2$
			id.setText("ABCD-EFG-HIJ"); //$NON-NLS-1$
			assertFalse(join.isEnabled());
			id.setText(mailed("newbie@example.com", "Invitation ID: ")); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(join.isEnabled());
			whenShellOpens("the accept wizard", ShareScenarios::wizard, wizard -> press(wizard, "Accept")); //$NON-NLS-1$ //$NON-NLS-2$
			click(join);
		}
	}

	public static class InvitedProfileListed extends UiScenario {
		@Override
		protected void runInUi() {
			waitFor("the demo profile in the list", () -> listed().equals("[Third Profile, Demo Profile]")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Start Sharing Now on the third profile invites the second member, found by address, into
	 * a new group; the third member's address is verified on the way (a wrong code is refused).
	 */
	public static class StartSharing extends UiScenario {
		@Override
		protected void runInUi() {
			openCollaboration("Third Profile"); //$NON-NLS-1$
			whenShellOpens("the invite wizard", ShareScenarios::wizard, wizard -> { //$NON-NLS-1$
				find(wizard, Text.class, t -> t.isVisible() && t.getEditable() && t.getText().isEmpty()).setText("second@example.com"); //$NON-NLS-1$
				press(wizard, "Add to Invite"); //$NON-NLS-1$
				press(wizard, "Next >"); //$NON-NLS-1$
				whenShellOpens("Email Sent", sent -> press(sent, "OK")); //$NON-NLS-1$ //$NON-NLS-2$
				press(wizard, "Re-send"); //$NON-NLS-1$
				Text code = find(wizard, Text.class, t -> t.isVisible() && t.getEditable() && t.getText().isEmpty());
				code.setText("000000"); //$NON-NLS-1$
				whenShellOpens("Email Not Verified", refused -> press(refused, "OK")); //$NON-NLS-1$ //$NON-NLS-2$
				press(wizard, "Verify"); //$NON-NLS-1$
				code.setText(mailed("third@example.com", "Your confirmation code is: ")); //$NON-NLS-1$ //$NON-NLS-2$
				whenShellOpens("Email Verified", verified -> press(verified, "OK")); //$NON-NLS-1$ //$NON-NLS-2$
				press(wizard, "Verify"); //$NON-NLS-1$
				find(wizard, Button.class, "Not right now; do not group these users.").setSelection(false); //$NON-NLS-1$
				Button newGroup = find(wizard, Button.class, "Add these users to a new group:"); //$NON-NLS-1$
				newGroup.setSelection(true);
				click(newGroup);
				find(wizard, Text.class, t -> t.isVisible() && t.getEditable() && t.getText().isEmpty()).setText("Pair"); //$NON-NLS-1$
				press(wizard, "Next >"); //$NON-NLS-1$
				press(wizard, "Invite"); //$NON-NLS-1$
			});
			click(find(ProfileScenarios.section("Share with a Team"), Button.class, "Start Sharing Now")); //$NON-NLS-1$ //$NON-NLS-2$
			check();
		}
	}

	/** The collaborators page shows, and the stand-in holds the value at the path. */
	public static class SharingStarted extends UiScenario {
		String path = "//profile[@id='bp-3']/scope[@name='SHARED']/member[@member-id='2']/@displayed-as"; //$NON-NLS-1$
		String value = "Second User"; //$NON-NLS-1$

		@Override
		protected void runInUi() throws Exception {
			waitFor("the collaborators page", () -> ProfileScenarios.section("Collaborative Users").isVisible()); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(value, SoftwareScenarios.server(path));
		}
	}

	public static class SharedWithNewGroup extends SharingStarted {
		{
			path = "count(//group[@name='Pair']/member[@user='2'])"; //$NON-NLS-1$
			value = "1"; //$NON-NLS-1$
		}
	}

	/** Let Me At It makes the second member's own profile a team of one. */
	public static class TeamOfOne extends UiScenario {
		@Override
		protected void runInUi() {
			logIn(this, "second@example.com"); //$NON-NLS-1$
			openCollaboration("Second Profile"); //$NON-NLS-1$
			assertTrue(ProfileScenarios.section("A Team of One").isVisible()); //$NON-NLS-1$
			whenShellOpens("the team-of-one wizard", ShareScenarios::wizard, wizard -> press(wizard, "Start")); //$NON-NLS-1$ //$NON-NLS-2$
			click(find(ProfileScenarios.section("A Team of One"), Button.class, "Let Me At It")); //$NON-NLS-1$ //$NON-NLS-2$
			check();
		}
	}

	public static class TeamOfOneStarted extends SharingStarted {
		{
			path = "//user[@id='2']/properties/property[@key='com.privavik.pulse.client.blueprint.teamofone.bp-2']/@value"; //$NON-NLS-1$
			value = "true"; //$NON-NLS-1$
		}
	}
}
