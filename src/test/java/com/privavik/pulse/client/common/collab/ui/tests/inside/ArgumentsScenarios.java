package com.privavik.pulse.client.common.collab.ui.tests.inside;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/** The Launch Settings topic of the Collaboration tab, in order, as the demo account on the demo profile. */
public class ArgumentsScenarios {

	static final String PROGRAM = "Program Arguments"; //$NON-NLS-1$
	static final String VM = "VM Arguments"; //$NON-NLS-1$

	static SizzleSection section() {
		return ProfileScenarios.section("Launch Settings"); //$NON-NLS-1$
	}

	static IAction toolbar(String text) {
		return UiScenario.action(section().getToolBarManager(), text);
	}

	/** The rows of a list of the section as "value (scope)". */
	static String rows(String list) {
		List<String> rows = new ArrayList<String>();
		for (TableItem item : ((Table) SoftwareScenarios.titled(list).getViewer().getControl()).getItems())
			rows.add(item.getText(0) + " (" + item.getText(1) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		return rows.toString();
	}

	static String preview() {
		return UiScenario.find(section(), Text.class, t -> (t.getStyle() & SWT.READ_ONLY) != 0).getText();
	}

	/** The actions of a phase of the scope's launch settings in the shown profile. */
	static String actions(ClientBlueprintRequirementScope scope, String phase) {
		for (ClientBlueprintRequirement r : ProfileScenarios.shown().getRequirementsByScope(scope))
			if (r instanceof ClientBlueprintTouchpointData
					&& "org.eclipse.equinox.p2.osgi".equals(((ClientBlueprintTouchpointData) r).getTouchpointType())) //$NON-NLS-1$
				return ((ClientBlueprintTouchpointData) r).getActionsByPhase(phase).toString();
		return "[]"; //$NON-NLS-1$
	}

	/** Whether the server keeps the action in the phase of the demo profile's scope. */
	static boolean onServer(String scope, String phase, String action) {
		try {
			return "1".equals(SoftwareScenarios.server("count(/state/profile[@id='bp-1']/scope[@name='" + scope //$NON-NLS-1$ //$NON-NLS-2$
					+ "']/touchpoint/phase[@name='" + phase + "']/action[.='" + action + "'])")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (Exception e) {
			return false;
		}
	}

	/** Chooses the type of argument in the insert dialog. */
	static void type(Shell dialog, String label) {
		Combo combo = UiScenario.find(dialog, Combo.class, c -> true);
		combo.select(combo.indexOf(label));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	static void write(Shell dialog, String argument) {
		UiScenario.find(dialog, Text.class, t -> t.getEditable()).setText(argument);
	}

	/** The lineup's launch settings are listed by kind with their scope; a selected row previews the whole launch line. */
	public static class LaunchSettings extends UiScenario {
		@Override
		protected void runInUi() {
			TopicScenarios.topic("Launch Settings", "Launch Settings"); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("[-showlocation (Personal)]", rows(PROGRAM)); //$NON-NLS-1$
			assertEquals("[-Xmx1024m (Shared)]", rows(VM)); //$NON-NLS-1$
			assertEquals("[]", rows("Virtual Machine")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("", preview()); //$NON-NLS-1$
			SoftwareScenarios.select(VM, "-Xmx1024m"); //$NON-NLS-1$
			assertEquals("-showlocation -vmargs -Xmx1024m", preview(), "the whole launch line"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Insert New refuses a missing type, an empty text and a virtual machine path in two
	 * pieces, then adds typed program arguments to the personal scope, after those there; the
	 * sync stores them escaped.
	 */
	public static class AddNew extends UiScenario {
		@Override
		protected void runInUi() {
			whenShellOpens("Insert Argument", dialog -> { //$NON-NLS-1$
				assertTrue(find(dialog, Button.class, "Insert New") == null, "no recently added arguments yet"); //$NON-NLS-1$ //$NON-NLS-2$
				insertRefused(dialog, "No Argument Type Supplied"); //$NON-NLS-1$
				type(dialog, "Specify Path to JVM to Use"); //$NON-NLS-1$
				insertRefused(dialog, "No Argument Supplied"); //$NON-NLS-1$
				write(dialog, "'/opt/a' '/opt/b'"); //$NON-NLS-1$
				insertRefused(dialog, "Invalid Virtual Machine"); //$NON-NLS-1$
				dialog.close();
			});
			toolbar("Add...").run(); //$NON-NLS-1$
			check();
			assertEquals("[]", rows("Virtual Machine")); //$NON-NLS-1$ //$NON-NLS-2$

			whenShellOpens("Insert Argument", dialog -> { //$NON-NLS-1$
				type(dialog, "Argument: Command Line"); //$NON-NLS-1$
				write(dialog, "-clean -Dfoo=a:b"); //$NON-NLS-1$
				press(dialog, "Insert"); //$NON-NLS-1$
			});
			SoftwareScenarios.contextMenu(PROGRAM, "Add..."); //$NON-NLS-1$
			check();
			assertEquals("[-showlocation (Personal), -clean (To Personal), -Dfoo=a:b (To Personal)]", rows(PROGRAM)); //$NON-NLS-1$
			ProfileScenarios.syncNow().run();
			waitFor("the server's copy", () -> onServer("PERSONAL", "configure", "addProgramArg(programArg:-Dfoo=a${#58}b)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertTrue(onServer("PERSONAL", "configure", "addProgramArg(programArg:-clean)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(onServer("PERSONAL", "unconfigure", "removeProgramArg(programArg:-Dfoo=a${#58}b)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		/** Presses Insert and expects the message with that title, which it closes. */
		private void insertRefused(Shell dialog, String title) {
			whenShellOpens(title, message -> press(message, "OK")); //$NON-NLS-1$
			press(dialog, "Insert"); //$NON-NLS-1$
			check();
		}
	}

	/** Edit... shows the argument's value unescaped; the new value takes the old one's place. */
	public static class Edit extends UiScenario {
		@Override
		protected void runInUi() {
			SoftwareScenarios.select(PROGRAM, "-Dfoo=a:b"); //$NON-NLS-1$
			IAction edit = toolbar("Edit..."); //$NON-NLS-1$
			assertTrue(edit.isEnabled(), "Edit... is enabled"); //$NON-NLS-1$
			whenShellOpens("Edit Argument", dialog -> { //$NON-NLS-1$
				Text value = find(dialog, Text.class, t -> t.getEditable());
				assertEquals("-Dfoo=a:b", value.getText()); //$NON-NLS-1$
				value.setText("-Dfoo=b:c"); //$NON-NLS-1$
				press(dialog, "Edit"); //$NON-NLS-1$
			});
			edit.run();
			check();
			assertEquals("[-showlocation (Personal), -clean (To Personal), -Dfoo=b:c (To Personal)]", rows(PROGRAM)); //$NON-NLS-1$
			assertEquals("[removeProgramArg(programArg:-showlocation), removeProgramArg(programArg:-clean), removeProgramArg(programArg:-Dfoo=b${#58}c)]", //$NON-NLS-1$
					actions(ClientBlueprintRequirementScope.PERSONAL, "unconfigure")); //$NON-NLS-1$
		}
	}

	/** Edit... on a shared argument keeps the new value, with its undoing, in the shared scope. */
	public static class EditShared extends UiScenario {
		@Override
		protected void runInUi() {
			SoftwareScenarios.select(PROGRAM, "-Dfoo=b:c"); //$NON-NLS-1$
			whenShellOpens("Edit Argument", dialog -> { //$NON-NLS-1$
				write(dialog, "-Dfoo=c:d"); //$NON-NLS-1$
				press(dialog, "Edit"); //$NON-NLS-1$
			});
			toolbar("Edit...").run(); //$NON-NLS-1$
			check();
			assertTrue(rows(PROGRAM).contains("-Dfoo=c:d (To Shared)"), rows(PROGRAM)); //$NON-NLS-1$
			assertEquals("[addProgramArg(programArg:-Dfoo=c${#58}d)]", actions(ClientBlueprintRequirementScope.SHARED, "configure")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("[removeProgramArg(programArg:-Dfoo=c${#58}d)]", actions(ClientBlueprintRequirementScope.SHARED, "unconfigure")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Remove takes the argument and its undoing out of the lineup. */
	public static class Remove extends UiScenario {
		@Override
		protected void runInUi() {
			SoftwareScenarios.select(PROGRAM, "-clean"); //$NON-NLS-1$
			SoftwareScenarios.contextMenu(PROGRAM, "Remove"); //$NON-NLS-1$
			assertEquals("[-showlocation (Personal), -Dfoo=b:c (To Personal)]", rows(PROGRAM)); //$NON-NLS-1$
			assertEquals("[addProgramArg(programArg:-showlocation), addProgramArg(programArg:-Dfoo=b${#58}c)]", //$NON-NLS-1$
					actions(ClientBlueprintRequirementScope.PERSONAL, "configure")); //$NON-NLS-1$
			assertEquals("[removeProgramArg(programArg:-showlocation), removeProgramArg(programArg:-Dfoo=b${#58}c)]", //$NON-NLS-1$
					actions(ClientBlueprintRequirementScope.PERSONAL, "unconfigure")); //$NON-NLS-1$
		}
	}

	/** Add... offers the recently added arguments; a chosen one is added again. */
	public static class AddRecent extends UiScenario {
		@Override
		protected void runInUi() {
			whenShellOpens("Insert Argument", dialog -> { //$NON-NLS-1$
				assertTrue(find(dialog, Button.class, "Use Recently Added").getSelection()); //$NON-NLS-1$
				assertEquals("[-clean, -Dfoo=a:b, -Dfoo=b:c]", SoftwareScenarios.rows("Command Line Arguments").toString()); //$NON-NLS-1$ //$NON-NLS-2$
				SoftwareScenarios.select("Command Line Arguments", "-clean"); //$NON-NLS-1$ //$NON-NLS-2$
				assertEquals("-clean", find(dialog, Text.class, t -> !t.getEditable()).getText()); //$NON-NLS-1$
				press(dialog, "Insert"); //$NON-NLS-1$
			});
			toolbar("Add...").run(); //$NON-NLS-1$
			check();
			assertEquals("[-showlocation (Personal), -Dfoo=b:c (To Personal), -clean (To Personal)]", rows(PROGRAM)); //$NON-NLS-1$
		}
	}

	/**
	 * Share moves a personal argument, with its undoing, to the shared scope, and Stop Sharing
	 * moves a shared one back; the sync stores both moves.
	 */
	public static class ShareAndStopSharing extends UiScenario {
		@Override
		protected void runInUi() {
			SoftwareScenarios.select(PROGRAM, "-Dfoo=b:c"); //$NON-NLS-1$
			SoftwareScenarios.contextMenu(PROGRAM, "Share"); //$NON-NLS-1$
			assertTrue(rows(PROGRAM).contains("-Dfoo=b:c (To Shared)"), rows(PROGRAM)); //$NON-NLS-1$
			SoftwareScenarios.select(VM, "-Xmx1024m"); //$NON-NLS-1$
			SoftwareScenarios.contextMenu(VM, "Stop Sharing"); //$NON-NLS-1$
			assertEquals("[-Xmx1024m (To Personal)]", rows(VM)); //$NON-NLS-1$
			ProfileScenarios.syncNow().run();
			waitFor("the server's copy", () -> onServer("SHARED", "configure", "addProgramArg(programArg:-Dfoo=b${#58}c)") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					&& onServer("PERSONAL", "configure", "addJvmArg(jvmArg:-Xmx1024m)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(onServer("SHARED", "unconfigure", "removeProgramArg(programArg:-Dfoo=b${#58}c)"), "the undoing is shared too"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertTrue(!onServer("PERSONAL", "unconfigure", "removeProgramArg(programArg:-Dfoo=b${#58}c)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(onServer("PERSONAL", "unconfigure", "removeJvmArg(jvmArg:-Xmx1024m)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(!onServer("SHARED", "configure", "addJvmArg(jvmArg:-Xmx1024m)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/** Arguments inserted one after the other follow those there in the order typed, in the list and in the launch line. */
	public static class AddInOrder extends UiScenario {
		@Override
		protected void runInUi() {
			insertNew("-nl de_CH"); //$NON-NLS-1$
			insertNew("-console 5077"); //$NON-NLS-1$
			assertTrue(rows(PROGRAM).endsWith("-nl (To Personal), de_CH (To Personal), -console (To Personal), 5077 (To Personal)]"), rows(PROGRAM)); //$NON-NLS-1$
			SoftwareScenarios.select(PROGRAM, "-nl"); //$NON-NLS-1$
			assertTrue(preview().contains("-nl de_CH -console 5077 -vmargs"), preview()); //$NON-NLS-1$
		}

		private void insertNew(String arguments) {
			whenShellOpens("Insert Argument", dialog -> { //$NON-NLS-1$
				Button insertNew = find(dialog, Button.class, "Insert New"); //$NON-NLS-1$
				insertNew.setSelection(true);
				click(insertNew);
				type(dialog, "Argument: Command Line"); //$NON-NLS-1$
				write(dialog, arguments);
				press(dialog, "Insert"); //$NON-NLS-1$
			});
			toolbar("Add...").run(); //$NON-NLS-1$
			check();
		}
	}
}
