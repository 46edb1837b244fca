package com.privavik.pulse.client.common.collab.ui.tests.inside;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.privavik.pulse.client.common.collab.ui.tests.inside.PreferencesScenarios.PERSONAL;
import static com.privavik.pulse.client.common.collab.ui.tests.inside.PreferencesScenarios.SHARED;

import com.privavik.pulse.client.common.collab.ui.topic.projects.ImportPastFileDialog;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * The Projects and Working Sets topic of the demo profile, in order: project sets imported into
 * its shared scope, then moved, shown and removed.
 */
public class ProjectsScenarios {

	static final String TOPIC = "Projects and Working Sets"; //$NON-NLS-1$

	/** A team project set file of CVS projects, the working set Tools (of tools) if asked. */
	static File psf(String name, boolean tools, String... projects) throws Exception {
		StringBuilder psf = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<psf version=\"2.0\">\n" //$NON-NLS-1$
				+ "<provider id=\"org.eclipse.team.cvs.core.cvsnature\">\n"); //$NON-NLS-1$
		for (String project : projects)
			psf.append("<project reference=\"1.0,:pserver:cvs.example.org:/cvsroot,").append(project).append(',').append(project) //$NON-NLS-1$
					.append("\"/>\n"); //$NON-NLS-1$
		psf.append("</provider>\n"); //$NON-NLS-1$
		if (tools)
			psf.append("<workingSets label=\"Tools\" name=\"Tools\" id=\"1\"><item elementID=\"=tools\"" //$NON-NLS-1$
					+ " factoryID=\"org.eclipse.jdt.ui.PersistableJavaElementFactory\"/></workingSets>\n"); //$NON-NLS-1$
		return file(name, psf.append("</psf>\n").toString()); //$NON-NLS-1$
	}

	static File file(String name, String content) throws Exception {
		File file = new File(Files.createTempDirectory("psf").toFile(), name); //$NON-NLS-1$
		Files.writeString(file.toPath(), content);
		return file;
	}

	static IAction tool(String text) {
		return UiScenario.action(ProfileScenarios.section(TOPIC).getToolBarManager(), text);
	}

	static String rows(String list) {
		return SoftwareScenarios.rows(list).toString();
	}

	/**
	 * A file that is not a project set is refused with a warning; a project set goes into the
	 * empty shared set as it is, and the next one is merged into it on request.
	 */
	public static class ImportProjectSet extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			TopicScenarios.topic(TOPIC, TOPIC);
			assertEquals("[]", rows(SHARED)); //$NON-NLS-1$
			assertEquals("[]", rows(PERSONAL), "demo.psf is empty"); //$NON-NLS-1$ //$NON-NLS-2$

			whenShellOpens("Invalid Project Set File", warning -> press(warning, "OK")); //$NON-NLS-1$ //$NON-NLS-2$
			ImportPastFileDialog.importFile(tool("Import..."), //$NON-NLS-1$
					file("team.epf", "file_export_version=3.0\n/instance/org.example/key=value\n")); //$NON-NLS-1$ //$NON-NLS-2$
			check();
			assertEquals("[]", rows(SHARED)); //$NON-NLS-1$

			ImportPastFileDialog.importFile(tool("Import..."), psf("tools.psf", true, "tools", "extras")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertEquals("[extras, Tools, tools]", rows(SHARED)); //$NON-NLS-1$

			whenShellOpens("Merge or Replace Project Set", dialog -> press(dialog, "Merge")); //$NON-NLS-1$ //$NON-NLS-2$
			ImportPastFileDialog.importFile(tool("Import..."), psf("docs.psf", false, "docs")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			check();
			assertEquals("[docs, extras, Tools, tools]", rows(SHARED)); //$NON-NLS-1$
		}
	}

	/**
	 * A shared working set (with its project) and a project are demoted to Personal, the
	 * project promoted back; neither is offered while the shared scope cannot be changed.
	 */
	public static class DemoteAndPromoteProjects extends UiScenario {
		@Override
		protected void runInUi() {
			TopicScenarios.topic(TOPIC, TOPIC);
			Object tools = SoftwareScenarios.select(SHARED, "Tools"); //$NON-NLS-1$
			Object extras = SoftwareScenarios.select(SHARED, "extras"); //$NON-NLS-1$
			SoftwareScenarios.titled(SHARED).getViewer().setSelection(new StructuredSelection(new Object[] { tools, extras }));
			SoftwareScenarios.contextMenu(SHARED, "Demote"); //$NON-NLS-1$
			assertEquals("[docs]", rows(SHARED)); //$NON-NLS-1$
			assertEquals("[extras, Tools, tools]", rows(PERSONAL)); //$NON-NLS-1$

			SoftwareScenarios.select(PERSONAL, "extras"); //$NON-NLS-1$
			SoftwareScenarios.contextMenu(PERSONAL, "Promote"); //$NON-NLS-1$
			assertEquals("[docs, extras]", rows(SHARED)); //$NON-NLS-1$
			assertEquals("[Tools, tools]", rows(PERSONAL)); //$NON-NLS-1$

			PreferencesScenarios.whileSharedUnmodifiable(() -> {
				SoftwareScenarios.select(PERSONAL, "Tools"); //$NON-NLS-1$
				assertFalse(tool("Promote").isEnabled(), "Promote refused"); //$NON-NLS-1$ //$NON-NLS-2$
				SoftwareScenarios.select(SHARED, "docs"); //$NON-NLS-1$
				assertFalse(tool("Demote").isEnabled(), "Demote refused"); //$NON-NLS-1$ //$NON-NLS-2$
				assertFalse(tool("Remove").isEnabled(), "Remove refused"); //$NON-NLS-1$ //$NON-NLS-2$
			});
		}
	}

	/** The topic's row counts the shared and personal items that its two trees show. */
	public static class SeeProjects extends UiScenario {
		@Override
		protected void runInUi() {
			TopicScenarios.topic(TOPIC, TOPIC);
			assertTrue(TopicScenarios.topicRows().contains(TOPIC + ": 2 shared / 1 personal"), TopicScenarios.topicRows().toString()); //$NON-NLS-1$
			assertEquals("[docs, extras]", rows(SHARED)); //$NON-NLS-1$
			assertEquals("[Tools, tools]", rows(PERSONAL)); //$NON-NLS-1$
		}
	}

	/** A shared project is removed; after a sync the server keeps the rest, by scope. */
	public static class RemoveProject extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			TopicScenarios.topic(TOPIC, TOPIC);
			SoftwareScenarios.select(SHARED, "extras"); //$NON-NLS-1$
			SoftwareScenarios.contextMenu(SHARED, "Remove"); //$NON-NLS-1$
			assertEquals("[docs]", rows(SHARED)); //$NON-NLS-1$

			ProfileScenarios.syncNow().run();
			String profile = "/state/profile[@id='bp-1']/scope[@name='%s']/workspace[@type='TEAMPROJECTSET']/data"; //$NON-NLS-1$
			waitFor("the server's copy", () -> { //$NON-NLS-1$
				try {
					return SoftwareScenarios.server(String.format(profile, "SHARED")).contains("docs"); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (Exception e) {
					return false;
				}
			});
			assertFalse(SoftwareScenarios.server(String.format(profile, "SHARED")).contains("extras")); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(SoftwareScenarios.server(String.format(profile, "PERSONAL")).contains("name=\"Tools\"")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
