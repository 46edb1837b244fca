package com.privavik.pulse.client.common.collab.ui.tests.inside;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.app.AccountView;
import com.privavik.pulse.client.common.collab.ui.app.LaunchSignIn;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.SavedCredentialsServices;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.common.provisioning.user.ClientUserEmail;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.model.FreelanceState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.action.IAction;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * The sign-in and account jobs, run in order against one stand-in server: each step starts from
 * where the one before left the signed-in user.
 */
public class AccountScenarios {

	static final String NEW_USER = "ada@example.com"; //$NON-NLS-1$

	static ClientUser user() {
		return CommonCollabUIServices.getInstance().getUser();
	}

	/** The Account view, brought to the front, and its section with the given title. */
	static SizzleSection section(String title) {
		IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(AccountView.ID);
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(view);
		Shell shell = view.getSite().getShell();
		SizzleSection section = UiScenario.find(shell, SizzleSection.class, title);
		assertNotNull(section, title);
		return section;
	}

	static IAction toolbarAction(String text) {
		return UiScenario.action(section("My Account Details").getToolBarManager(), text);
	}

	/** The text of the last e-mail the stand-in server sent to the address. */
	static String mail(String address) throws Exception {
		return Files.readString(Path.of(System.getProperty("collab.standin.dir"), "mail", address + ".txt")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	static String match(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), regex + " in " + text);
		return m.group(1);
	}

	/** Fills the login page and presses Finish (which validates as the user types). */
	static void fillLogin(Shell wizard, String email, String password, boolean remember) {
		UiScenario.find(wizard, Text.class, t -> (t.getStyle() & SWT.PASSWORD) == 0).setText(email);
		UiScenario.find(wizard, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0).setText(password);
		Button rememberBox = UiScenario.find(wizard, Button.class, "Remember credentials on next launch"); //$NON-NLS-1$
		rememberBox.setSelection(remember);
		UiScenario.click(rememberBox);
	}

	/** With nothing remembered, the start goes online as a new anonymous user. */
	public static class AnonymousAtLaunch extends UiScenario {
		@Override
		protected void runInUi() {
			assertTrue(user().isAnonymous());
			assertFalse(user().isPlaceholder());
			Text name = find(section("My Account Details"), Text.class, t -> true);
			assertEquals("Anonymous User", name.getText()); //$NON-NLS-1$
		}
	}

	/** File > Log In... refuses a wrong password, then logs in and remembers the credentials. */
	public static class LogIn extends UiScenario {
		@Override
		protected void runInUi() {
			int anonymous = user().getID();
			String[] error = new String[1];
			whenShellOpens("Login", wizard -> { //$NON-NLS-1$
				fillLogin(wizard, "demo@example.com", "wrong", false); //$NON-NLS-1$ //$NON-NLS-2$
				press(wizard, "Finish"); //$NON-NLS-1$
				error[0] = ((org.eclipse.jface.wizard.WizardDialog) wizard.getData()).getCurrentPage().getErrorMessage();
				fillLogin(wizard, "demo@example.com", "demo", true); //$NON-NLS-1$ //$NON-NLS-2$
				press(wizard, "Finish"); //$NON-NLS-1$
			});
			menu("File", "Log In..."); //$NON-NLS-1$ //$NON-NLS-2$
			check();
			assertEquals("User name or password is incorrect.", error[0]); //$NON-NLS-1$
			assertNotEquals(anonymous, user().getID());
			assertEquals("Demo User", user().getDisplayName()); //$NON-NLS-1$
			assertTrue(SavedCredentialsServices.hasStoredCredentials(CommunicationsServices.getActiveServerURI()));
			waitFor("the account view to show the user", //$NON-NLS-1$
					() -> "Demo User".equals(find(section("My Account Details"), Text.class, t -> true).getText())); //$NON-NLS-1$ //$NON-NLS-2$

			// the next launch signs in with the remembered credentials
			int demo = user().getID();
			LaunchSignIn.signIn();
			assertEquals(demo, user().getID());
		}
	}

	/** The demo account is unpaid, and is in the Demo Team group. */
	public static class FreelanceAndGroups extends UiScenario {
		@Override
		protected void runInUi() {
			assertEquals(FreelanceState.NEVER, user().isFreelance());
			FormText status = find(section("My Freelance Team Edition Status"), FormText.class, f -> text(f).contains("trial")); //$NON-NLS-1$ //$NON-NLS-2$
			assertNotNull(status, "the never-started trial text"); //$NON-NLS-1$
			Table groups = find(section("My Groups"), Table.class, t -> true); //$NON-NLS-1$
			waitFor("the group row", () -> groups.getItemCount() == 1); //$NON-NLS-1$
			assertEquals("Demo Team", groups.getItem(0).getText(0)); //$NON-NLS-1$
		}
	}

	/** Forget Credentials drops what the login remembered. */
	public static class ForgetCredentials extends UiScenario {
		@Override
		protected void runInUi() {
			click(find(section("My Account Details"), Button.class, "Forget Credentials")); //$NON-NLS-1$ //$NON-NLS-2$
			assertFalse(SavedCredentialsServices.hasStoredCredentials(CommunicationsServices.getActiveServerURI()));
		}
	}

	/** File > Register... refuses a short password and a taken address, then registers a new account. */
	public static class Register extends UiScenario {
		@Override
		protected void runInUi() {
			boolean[] shortRefused = new boolean[1];
			String[] takenError = new String[1];
			whenShellOpens("Register User", wizard -> { //$NON-NLS-1$
				Text email = find(wizard, Text.class, t -> (t.getStyle() & SWT.PASSWORD) == 0);
				email.setText(NEW_USER);
				Text display = find(wizard, Text.class, t -> (t.getStyle() & SWT.PASSWORD) == 0 && t != email);
				display.setText("Ada"); //$NON-NLS-1$
				Text password = find(wizard, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0);
				Text confirm = find(wizard, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0 && t != password);
				password.setText("abc"); //$NON-NLS-1$
				confirm.setText("abc"); //$NON-NLS-1$
				shortRefused[0] = !find(wizard, Button.class, "Finish").isEnabled(); //$NON-NLS-1$
				password.setText("secret1"); //$NON-NLS-1$
				confirm.setText("secret1"); //$NON-NLS-1$
				email.setText("demo@example.com"); //$NON-NLS-1$
				press(wizard, "Finish"); //$NON-NLS-1$
				takenError[0] = ((org.eclipse.jface.wizard.WizardDialog) wizard.getData()).getCurrentPage().getErrorMessage();
				email.setText(NEW_USER);
				press(wizard, "Finish"); //$NON-NLS-1$
			});
			menu("File", "Register..."); //$NON-NLS-1$ //$NON-NLS-2$
			check();
			assertTrue(shortRefused[0], "a 3-character password is refused"); //$NON-NLS-1$
			assertNotNull(takenError[0], "a taken address is refused"); //$NON-NLS-1$
			assertFalse(user().isAnonymous());
			assertEquals("Ada", user().getDisplayName()); //$NON-NLS-1$
			assertEquals(NEW_USER, user().getAuthenticatedEmail());
		}
	}

	/** The e-mail table of the account details, with the row of the address selected. */
	static void selectEmail(String address) {
		Table table = UiScenario.find(section("My Account Details"), Table.class, t -> true);
		for (TableItem item : table.getItems())
			if (item.getText(0).contains(address)) {
				table.setSelection(item);
				table.notifyListeners(SWT.Selection, new Event());
				return;
			}
		throw new AssertionError("no row " + address); //$NON-NLS-1$
	}

	static boolean hasEmail(String address) {
		return user().getEmails().stream().anyMatch(e -> e.getEmail().equals(address));
	}

	/** A new display name typed in the account details is stored on the server. */
	public static class ChangeDisplayName extends UiScenario {
		@Override
		protected void runInUi() {
			Text name = find(section("My Account Details"), Text.class, t -> true);
			name.setText("Ada L"); //$NON-NLS-1$
			Event enter = new Event();
			enter.character = '\r';
			name.notifyListeners(SWT.KeyUp, enter);
			waitFor("the new name on the server", () -> { //$NON-NLS-1$
				ClientUser fresh = new ClientUser(user().getID());
				fresh.refreshUser();
				return "Ada L".equals(fresh.getDisplayName()); //$NON-NLS-1$
			});
		}
	}

	/** Add Email refuses a malformed and a taken address, then adds a new one. */
	public static class AddEmail extends UiScenario {
		@Override
		protected void runInUi() {
			String[] errors = new String[2];
			whenShellOpens("Add Email", dialog -> { //$NON-NLS-1$
				Text email = find(dialog, Text.class, t -> true);
				Button add = find(dialog, Button.class, "Add"); //$NON-NLS-1$
				email.setText("not-an-address"); //$NON-NLS-1$
				assertFalse(add.isEnabled());
				email.setText("demo@example.com"); //$NON-NLS-1$
				click(add);
				errors[0] = find(dialog, Label.class, l -> l.isVisible() && !l.getText().isEmpty()
						&& !l.getText().startsWith("Email")).getText(); //$NON-NLS-1$
				email.setText("ada.two@example.com"); //$NON-NLS-1$
				click(add);
			});
			toolbarAction("Add Email...").run(); //$NON-NLS-1$
			check();
			assertTrue(errors[0].length() > 0, "a taken address is refused"); //$NON-NLS-1$
			assertTrue(hasEmail("ada.two@example.com")); //$NON-NLS-1$
		}
	}

	/** Verify Email has the server send a confirmation code to the address. */
	public static class VerifyEmail extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			waitFor("the new row", () -> find(section("My Account Details"), Table.class, t -> true).getItemCount() == 2); //$NON-NLS-1$ //$NON-NLS-2$
			selectEmail("ada.two@example.com"); //$NON-NLS-1$
			whenShellOpens("Verification Email Sent", dialog -> press(dialog, "OK")); //$NON-NLS-1$ //$NON-NLS-2$
			toolbarAction("Verify Email").run(); //$NON-NLS-1$
			check();
			match("code is: (\\d+)", mail("ada.two@example.com")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Remove Email, once confirmed, removes the address from the account. */
	public static class RemoveEmail extends UiScenario {
		@Override
		protected void runInUi() {
			selectEmail("ada.two@example.com"); //$NON-NLS-1$
			whenShellOpens("Remove Email", dialog -> press(dialog, "Yes")); //$NON-NLS-1$ //$NON-NLS-2$
			toolbarAction("Remove Email").run(); //$NON-NLS-1$
			check();
			ClientUser fresh = new ClientUser(user().getID());
			fresh.refreshUser();
			assertFalse(fresh.getEmails().stream().anyMatch(e -> e.getEmail().equals("ada.two@example.com"))); //$NON-NLS-1$
		}
	}

	/** Refresh shows what changed on the server since the account was read. */
	public static class RefreshAccount extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			MaynstallActionRequest rename = new MaynstallActionRequest();
			rename.setAction("setDisplayName"); //$NON-NLS-1$
			rename.getRequestData().setAttribute("displayName", "Countess Ada"); //$NON-NLS-1$ //$NON-NLS-2$
			rename.getRequestData().setAttribute("realm", "1"); //$NON-NLS-1$ //$NON-NLS-2$
			rename.execute();
			Text name = find(section("My Account Details"), Text.class, t -> true);
			assertEquals("Ada L", name.getText()); //$NON-NLS-1$
			toolbarAction("Refresh").run(); //$NON-NLS-1$
			waitFor("the refreshed name", () -> "Countess Ada".equals(name.getText())); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Change Password refuses a confirmation that differs; the new password then logs in. */
	public static class ChangePassword extends UiScenario {
		@Override
		protected void runInUi() {
			boolean[] mismatchRefused = new boolean[1];
			whenShellOpens("Change Password", dialog -> { //$NON-NLS-1$
				Text password = find(dialog, Text.class, t -> true);
				Text confirm = find(dialog, Text.class, t -> t != password);
				password.setText("newpass1"); //$NON-NLS-1$
				confirm.setText("newpass2"); //$NON-NLS-1$
				Button ok = find(dialog, Button.class, "Change"); //$NON-NLS-1$
				mismatchRefused[0] = !ok.isEnabled();
				confirm.setText("newpass1"); //$NON-NLS-1$
				click(ok);
			});
			toolbarAction("Change Password...").run(); //$NON-NLS-1$
			check();
			assertTrue(mismatchRefused[0], "a different confirmation is refused"); //$NON-NLS-1$
			int ada = user().getID();
			whenShellOpens("Login", wizard -> { //$NON-NLS-1$
				fillLogin(wizard, NEW_USER, "newpass1", false); //$NON-NLS-1$
				press(wizard, "Finish"); //$NON-NLS-1$
			});
			menu("File", "Log In..."); //$NON-NLS-1$ //$NON-NLS-2$
			check();
			assertEquals(ada, user().getID());
		}
	}

	/** Activates the login page's "forgot password?" link, as Enter on it does. */
	static void forgotPassword(Shell wizard) {
		Event enter = new Event();
		enter.character = '\r';
		UiScenario.find(wizard, Hyperlink.class, "forgot password?").notifyListeners(SWT.KeyDown, enter); //$NON-NLS-1$
	}

	/** "forgot password?" mails a new password, which then logs in. */
	public static class ResetPassword extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			boolean[] invalidRefused = new boolean[1];
			whenShellOpens("Login", wizard -> { //$NON-NLS-1$
				fillLogin(wizard, "not-an-address", "x", false); //$NON-NLS-1$ //$NON-NLS-2$
				invalidRefused[0] = !find(wizard, Button.class, "Finish").isEnabled(); //$NON-NLS-1$
				fillLogin(wizard, NEW_USER, "", false); //$NON-NLS-1$
				whenShellOpens("Email sent", sent -> { //$NON-NLS-1$
					press(sent, "OK"); //$NON-NLS-1$
					press(wizard, "Cancel"); //$NON-NLS-1$
				});
				forgotPassword(wizard);
			});
			menu("File", "Log In..."); //$NON-NLS-1$ //$NON-NLS-2$
			check();
			assertTrue(invalidRefused[0], "an invalid address is refused"); //$NON-NLS-1$
			String password = match("password is: (\\S+)", mail(NEW_USER)); //$NON-NLS-1$
			whenShellOpens("Login", wizard -> { //$NON-NLS-1$
				fillLogin(wizard, NEW_USER, password, false);
				press(wizard, "Finish"); //$NON-NLS-1$
			});
			menu("File", "Log In..."); //$NON-NLS-1$ //$NON-NLS-2$
			check();
			assertEquals(NEW_USER, user().getAuthenticatedEmail());
		}
	}

	/** "forgot password?" with an address the server does not know shows the server's refusal. */
	public static class ResetPasswordUnknownAddress extends UiScenario {
		@Override
		protected void runInUi() {
			String[] error = new String[1];
			whenShellOpens("Login", wizard -> { //$NON-NLS-1$
				fillLogin(wizard, "nobody@example.com", "", false); //$NON-NLS-1$ //$NON-NLS-2$
				whenShellOpens("Incorrect email", refused -> { //$NON-NLS-1$
					error[0] = ((org.eclipse.jface.wizard.WizardDialog) wizard.getData()).getCurrentPage().getErrorMessage();
					press(refused, "OK"); //$NON-NLS-1$
					press(wizard, "Cancel"); //$NON-NLS-1$
				});
				forgotPassword(wizard);
			});
			menu("File", "Log In..."); //$NON-NLS-1$ //$NON-NLS-2$
			check();
			assertEquals("The e-mail address nobody@example.com is not registered.", error[0]); //$NON-NLS-1$
		}
	}
}
