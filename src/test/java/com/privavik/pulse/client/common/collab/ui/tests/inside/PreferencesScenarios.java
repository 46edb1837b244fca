package com.privavik.pulse.client.common.collab.ui.tests.inside;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.collab.ui.topic.preferences.EclipsePreferencesToolkit;
import com.privavik.pulse.client.common.collab.ui.topic.preferences.ImportAction;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/** The Workspace Preferences topic of the demo profile, in order: its shared team.epf is edited. */
public class PreferencesScenarios {

	static final String SHARED = "Managed: Shared"; //$NON-NLS-1$
	static final String PERSONAL = "Managed: Personal"; //$NON-NLS-1$

	static final String TOPIC = "Workspace Preferences"; //$NON-NLS-1$

	static IAction tool(String text) {
		return UiScenario.action(ProfileScenarios.section(TOPIC).getToolBarManager(), text);
	}

	/** The exported preferences that the shown profile keeps in the scope ("" when none). */
	static String data(ClientBlueprintRequirementScope scope) {
		ClientBlueprintWorkspaceConfiguration conf = EclipsePreferencesToolkit.getCurrentWorkspaceConf(ProfileScenarios.shown(), scope);
		return conf == null ? "" : conf.getData(); //$NON-NLS-1$
	}

	/** Runs the checks while the shown profile's shared scope cannot be changed, as once a sync finds it orphaned. */
	static void whileSharedUnmodifiable(Runnable checks) {
		ClientBlueprint profile = ProfileScenarios.shown().lookupBlueprint();
		profile.setOrphanedFromServer(true);
		try {
			assertFalse(profile.isScopeModifiable(ClientBlueprintRequirementScope.SHARED));
			checks.run();
		} finally {
			profile.setOrphanedFromServer(false);
		}
	}

	/** The simple view explains itself; the advanced view lists the shared team.epf by node and key. */
	public static class SeePreferences extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			new ProfileScenarios.OpenProfile().runInUi();
			SizzleSection section = TopicScenarios.topic(TOPIC, TOPIC);
			assertTrue(find(section, Label.class, l -> l.getText().startsWith("Select to show a detailed view")) != null); //$NON-NLS-1$
			assertTrue(SoftwareScenarios.rows(SHARED).isEmpty(), "no trees in the simple view"); //$NON-NLS-1$
			Button advanced = find(section, Button.class, "Show advanced preferences"); //$NON-NLS-1$
			advanced.setSelection(true);
			click(advanced);
			assertEquals("[org.eclipse.ui.editors, lineNumberRuler, tabWidth]", SoftwareScenarios.rows(SHARED).toString()); //$NON-NLS-1$
			assertEquals("[]", SoftwareScenarios.rows(PERSONAL).toString()); //$NON-NLS-1$
		}
	}

	/** A preferences export merged into the shared one: its values win, the others stay. */
	public static class ImportPreferences extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			File epf = new File(Files.createTempDirectory("prefs").toFile(), "more.epf"); //$NON-NLS-1$ //$NON-NLS-2$
			// as Eclipse exports them: the line \!/= marks the root of the export
			Files.writeString(epf.toPath(), "\\!/=\nfile_export_version=3.0\n/instance/org.eclipse.ui.editors/tabWidth=8\n" //$NON-NLS-1$
					+ "/instance/org.example/key=value\n"); //$NON-NLS-1$
			ImportAction importAction = (ImportAction) tool("Import"); //$NON-NLS-1$
			whenShellOpens("Replace or Merge Preferences", dialog -> press(dialog, "Merge")); //$NON-NLS-1$ //$NON-NLS-2$
			// past the file dialog, which a test cannot fill
			importAction.validateAndImportRequirement(EclipsePreferencesToolkit.getPreferencesFromFile(epf));
			check();
			String shared = data(ClientBlueprintRequirementScope.SHARED);
			assertTrue(shared.contains("/instance/org.eclipse.ui.editors/tabWidth=8") //$NON-NLS-1$
					&& shared.contains("/instance/org.eclipse.ui.editors/lineNumberRuler=true") //$NON-NLS-1$
					&& shared.contains("/instance/org.example/key=value"), shared); //$NON-NLS-1$
			assertEquals("[org.eclipse.ui.editors, lineNumberRuler, tabWidth, org.example, key]", //$NON-NLS-1$
					SoftwareScenarios.rows(SHARED).toString());
		}
	}

	/**
	 * A node demoted to Personal, which has no preferences yet, leaves Shared; promoted, it
	 * comes back.
	 */
	public static class DemoteAndPromotePreferences extends UiScenario {
		@Override
		protected void runInUi() {
			SoftwareScenarios.select(SHARED, "org.example"); //$NON-NLS-1$
			SoftwareScenarios.contextMenu(SHARED, "Demote..."); //$NON-NLS-1$
			assertEquals("[org.example, key]", SoftwareScenarios.rows(PERSONAL).toString()); //$NON-NLS-1$
			assertEquals("[org.eclipse.ui.editors, lineNumberRuler, tabWidth]", SoftwareScenarios.rows(SHARED).toString()); //$NON-NLS-1$
			assertFalse(data(ClientBlueprintRequirementScope.SHARED).contains("org.example")); //$NON-NLS-1$

			SoftwareScenarios.select(PERSONAL, "org.example"); //$NON-NLS-1$
			SoftwareScenarios.contextMenu(PERSONAL, "Promote..."); //$NON-NLS-1$
			assertEquals("[org.eclipse.ui.editors, lineNumberRuler, tabWidth, org.example, key]", SoftwareScenarios.rows(SHARED).toString()); //$NON-NLS-1$
			assertEquals("[]", SoftwareScenarios.rows(PERSONAL).toString()); //$NON-NLS-1$
		}
	}

	/** A key of a node is given a new value in Edit Property Group, confirmed and kept. */
	public static class EditPreferences extends UiScenario {
		@Override
		protected void runInUi() {
			SoftwareScenarios.select(SHARED, "org.eclipse.ui.editors"); //$NON-NLS-1$
			whenShellOpens("Edit Property Group", dialog -> { //$NON-NLS-1$
				List keys = find(dialog, List.class, l -> true);
				keys.setSelection(Arrays.asList(keys.getItems()).indexOf("tabWidth")); //$NON-NLS-1$
				keys.notifyListeners(SWT.Selection, new Event());
				Text value = find(dialog, Text.class, t -> (t.getStyle() & SWT.WRAP) != 0);
				assertEquals("8", value.getText()); //$NON-NLS-1$
				value.setText("2"); //$NON-NLS-1$
				value.notifyListeners(SWT.KeyUp, new Event());
				whenShellOpens("Please Confirm", confirm -> press(confirm, "OK")); //$NON-NLS-1$ //$NON-NLS-2$
				press(dialog, "OK"); //$NON-NLS-1$
			});
			SoftwareScenarios.contextMenu(SHARED, "Edit..."); //$NON-NLS-1$
			check();
			assertTrue(data(ClientBlueprintRequirementScope.SHARED).contains("/instance/org.eclipse.ui.editors/tabWidth=2"), //$NON-NLS-1$
					data(ClientBlueprintRequirementScope.SHARED));
		}
	}

	/** A key is no longer managed once the removal is confirmed; the server has the result after a sync. */
	public static class RemovePreference extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			SoftwareScenarios.select(SHARED, "lineNumberRuler"); //$NON-NLS-1$
			whenShellOpens("Please Confirm", confirm -> press(confirm, "Yes")); //$NON-NLS-1$ //$NON-NLS-2$
			SoftwareScenarios.contextMenu(SHARED, "Remove"); //$NON-NLS-1$
			check();
			assertFalse(data(ClientBlueprintRequirementScope.SHARED).contains("lineNumberRuler")); //$NON-NLS-1$
			assertEquals("[org.eclipse.ui.editors, tabWidth, org.example, key]", SoftwareScenarios.rows(SHARED).toString()); //$NON-NLS-1$

			ProfileScenarios.syncNow().run();
			String stored = "/state/profile[@id='bp-1']/scope[@name='SHARED']/workspace[@type='WORKSPACESETTINGS']/data"; //$NON-NLS-1$
			waitFor("the server's copy", () -> { //$NON-NLS-1$
				try {
					return SoftwareScenarios.server(stored).contains("/instance/org.example/key=value"); //$NON-NLS-1$
				} catch (Exception e) {
					return false;
				}
			});
			assertTrue(SoftwareScenarios.server(stored).contains("/instance/org.eclipse.ui.editors/tabWidth=2")); //$NON-NLS-1$
			assertFalse(SoftwareScenarios.server(stored).contains("lineNumberRuler")); //$NON-NLS-1$
		}
	}

	/** A node promoted while the profile keeps no shared preferences leaves Personal; the server keeps it only in Shared. */
	public static class PromoteIntoNoSharedPreferences extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			TopicScenarios.topic(TOPIC, TOPIC);
			SoftwareScenarios.select(SHARED, "org.example"); //$NON-NLS-1$
			SoftwareScenarios.contextMenu(SHARED, "Demote..."); //$NON-NLS-1$
			LazyBlueprint profile = ProfileScenarios.shown();
			profile.removeRequirement(ClientBlueprintRequirementScope.SHARED,
					EclipsePreferencesToolkit.getCurrentWorkspaceConf(profile, ClientBlueprintRequirementScope.SHARED));
			assertEquals("[]", SoftwareScenarios.rows(SHARED).toString(), "no shared preferences"); //$NON-NLS-1$ //$NON-NLS-2$
			SoftwareScenarios.select(PERSONAL, "org.example"); //$NON-NLS-1$
			SoftwareScenarios.contextMenu(PERSONAL, "Promote..."); //$NON-NLS-1$
			assertEquals("[org.example, key]", SoftwareScenarios.rows(SHARED).toString()); //$NON-NLS-1$
			assertEquals("[]", SoftwareScenarios.rows(PERSONAL).toString()); //$NON-NLS-1$

			String kept = "count(/state/profile[@id='bp-1']/scope[@name='%s']/workspace[@type='WORKSPACESETTINGS']/data[contains(., 'org.example/key=value')])"; //$NON-NLS-1$
			TopicScenarios.syncedUntil(String.format(kept, "SHARED"), "1"); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("0", SoftwareScenarios.server(String.format(kept, "PERSONAL"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
