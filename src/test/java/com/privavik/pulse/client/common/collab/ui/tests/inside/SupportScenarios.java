package com.privavik.pulse.client.common.collab.ui.tests.inside;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The support jobs of About This Profile's toolbar, on the profile that the profile scenarios
 * opened as the demo account.
 */
public class SupportScenarios {

	static IAction toolbar(String text) {
		return UiScenario.action(ProfileScenarios.section("About This Profile").getToolBarManager(), text); //$NON-NLS-1$
	}

	static String message(org.eclipse.swt.widgets.Shell dialog) {
		StringBuilder all = new StringBuilder();
		UiScenario.find(dialog, Label.class, l -> {
			all.append(l.getText()).append('\n');
			return false;
		});
		return all.toString();
	}

	/** A support bundle is created, uploaded with a description, and given an ID. */
	public static class CreateAndUploadBundle extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			String[] uploaded = new String[1];
			whenShellOpens("Confirm Bundle Creation", confirm -> { //$NON-NLS-1$
				whenShellOpens("Support Bundle Created", created -> { //$NON-NLS-1$
					whenShellOpens("Extra Information for Support Bundle", info -> { //$NON-NLS-1$
						whenShellOpens("Bundle Uploaded", done -> { //$NON-NLS-1$
							uploaded[0] = message(done);
							press(done, "OK"); //$NON-NLS-1$
						});
						Text description = find(info, Text.class, t -> (t.getStyle() & org.eclipse.swt.SWT.MULTI) != 0);
						description.setText("The profile does not install; this text is long enough to be sent as a description."); //$NON-NLS-1$
						press(info, "Upload"); //$NON-NLS-1$
					});
					press(created, "Upload"); //$NON-NLS-1$
				});
				press(confirm, "OK"); //$NON-NLS-1$
			});
			toolbar("Create Support Bundle").run(); //$NON-NLS-1$
			waitFor("the upload's answer", () -> uploaded[0] != null); //$NON-NLS-1$
			check();
			String id = AccountScenarios.match("Bundle ID: (\\S+)", uploaded[0]); //$NON-NLS-1$
			Path stored = Path.of(System.getProperty("collab.standin.dir"), "support", id, "bundle.zip"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			try (ZipFile zip = new ZipFile(stored.toFile())) {
				assertTrue(zip.size() > 0, "the uploaded bundle holds entries"); //$NON-NLS-1$
			}
		}
	}

	/** The profile is saved as a .oneinstall file with a GUID the server allocated. */
	public static class SaveOneInstallFile extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			File target = new File(PulseClientPaths.getInstance().getCommonBaseDirectory(), "test.oneinstall"); //$NON-NLS-1$
			String[] revealed = new String[1];
			whenShellOpens("Confirm OneInstall Lineup Creation", dialog -> { //$NON-NLS-1$
				find(dialog, Text.class, t -> true).setText(target.getAbsolutePath());
				press(dialog, "OK"); //$NON-NLS-1$
			});
			// this machine has no file manager to show the file in: the program says where it is
			whenShellOpens("Failed to Reveal File", failed -> { //$NON-NLS-1$
				revealed[0] = message(failed);
				press(failed, "OK"); //$NON-NLS-1$
			});
			toolbar("Create OneInstall Lineup").run(); //$NON-NLS-1$
			waitFor("the file's location", () -> revealed[0] != null); //$NON-NLS-1$
			check();
			assertTrue(revealed[0].contains(target.getName()), revealed[0]);
			String xml = Files.readString(target.toPath());
			assertTrue(xml.matches("(?s).*[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}.*"), "the server's GUID"); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(true, xml.contains("Demo Profile")); //$NON-NLS-1$
		}
	}

	/** After a refused overwrite the dialog shows the default path again, and OK writes that path. */
	public static class RefusedOverwrite extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			Path existing = Files.writeString(Path.of(PulseClientPaths.getInstance().getCommonBaseDirectory().getPath(), "kept.oneinstall"), "kept"); //$NON-NLS-1$ //$NON-NLS-2$
			String[] shown = new String[1];
			String[] next = new String[1];
			whenShellOpens("Confirm OneInstall Lineup Creation", dialog -> { //$NON-NLS-1$
				find(dialog, Text.class, t -> true).setText(existing.toString());
				whenShellOpens("Overwrite file", refuse -> { //$NON-NLS-1$
					whenShellOpens("Confirm OneInstall Lineup Creation", again -> { //$NON-NLS-1$
						shown[0] = find(again, Text.class, t -> true).getText();
						// the path shown is new: saved at once, with no second question about overwriting
						whenShellOpens("the next dialog", s -> s.getText().equals("Failed to Reveal File") || s.getText().equals("Overwrite file"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								shell -> {
									next[0] = message(shell);
									press(shell, "OK"); //$NON-NLS-1$
								});
						press(again, "OK"); //$NON-NLS-1$
					});
					press(refuse, "Cancel"); //$NON-NLS-1$
				});
				press(dialog, "OK"); //$NON-NLS-1$
			});
			toolbar("Create OneInstall Lineup").run(); //$NON-NLS-1$
			waitFor("the dialog after OK", () -> next[0] != null); //$NON-NLS-1$
			check();
			assertNotEquals(existing.toString(), shown[0], "the default path shown again"); //$NON-NLS-1$
			assertTrue(next[0].contains(shown[0]), next[0]);
			assertTrue(Files.readString(Path.of(shown[0])).contains("Demo Profile")); //$NON-NLS-1$
			assertEquals("kept", Files.readString(existing)); //$NON-NLS-1$
		}
	}
}
