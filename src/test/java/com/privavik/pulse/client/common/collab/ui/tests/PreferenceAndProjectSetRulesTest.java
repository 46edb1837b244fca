package com.privavik.pulse.client.common.collab.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.collab.ui.topic.preferences.EclipsePreferencesToolkit;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.ProjectDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.TeamProjectSetDefinition;
import com.privavik.pulse.client.common.collab.ui.topic.projects.model.WorkingSetDefinition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The merge rules of the two topics: team project sets (plain), and preference trees, which need
 * the platform's preferences service and so run inside Equinox (no screen is driven).
 */
class PreferenceAndProjectSetRulesTest {

	@AfterAll
	static void stopPlatform() throws Exception {
		EquinoxHarness.stop();
	}

	/** A team project set file as Eclipse writes it: CVS projects and working sets of (a project). */
	private static IMemento psf(String projects, String... workingSets) throws Exception {
		StringBuilder psf = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<psf version=\"2.0\">\n" //$NON-NLS-1$
				+ "<provider id=\"org.eclipse.team.cvs.core.cvsnature\">\n").append(projects).append("</provider>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		for (String workingSet : workingSets) {
			String[] nameAndProject = workingSet.split("/"); //$NON-NLS-1$
			psf.append("<workingSets label=\"").append(nameAndProject[0]).append(nameAndProject[0].isEmpty() ? "" : "\" name=\"" + nameAndProject[0]) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.append("\" id=\"1\"><item elementID=\"=").append(nameAndProject[1]) //$NON-NLS-1$
					.append("\" factoryID=\"org.eclipse.jdt.ui.PersistableJavaElementFactory\"/></workingSets>\n"); //$NON-NLS-1$
		}
		return XMLMemento.createReadRoot(new StringReader(psf.append("</psf>\n").toString())); //$NON-NLS-1$
	}

	private static String project(String repository, String name) {
		return "<project reference=\"1.0,:pserver:cvs.example.org:/" + repository + "," + name + "," + name + "\"/>\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/** The set's projects as name@repository, sorted, then its working sets with their projects. */
	private static String contents(TeamProjectSetDefinition set) {
		Set<String> projects = new TreeSet<String>();
		for (ProjectDefinition project : set.getAllProjects())
			projects.add(project.getName() + "@" + project.getReference().split(",")[1].replaceAll(".*/", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Set<String> workingSets = new TreeSet<String>();
		for (WorkingSetDefinition workingSet : set.getWorkingSets()) {
			Set<String> members = new TreeSet<String>();
			for (ProjectDefinition project : workingSet.getChildProjects())
				members.add(project.getName() + "@" + project.getReference().split(",")[1].replaceAll(".*/", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			workingSets.add(workingSet.getName() + members);
		}
		return projects + " " + workingSets; //$NON-NLS-1$
	}

	private static TeamProjectSetDefinition tools() throws Exception {
		return new TeamProjectSetDefinition(ClientBlueprintRequirementScope.SHARED,
				psf(project("cvsroot", "tools") + project("cvsroot", "extras"), "Tools/tools")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/** The file of a second project set import: tools moved to another repository, and docs, in the working set Tools. */
	private static IMemento moved() throws Exception {
		return psf(project("newroot", "tools") + project("newroot", "docs"), "Tools/docs"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Test
	void aMergedProjectSetKeepsItsOtherItemsAndTakesTheFilesOnAConflict() throws Exception {
		TeamProjectSetDefinition set = tools();
		assertEquals("[extras@cvsroot, tools@cvsroot] [Tools[tools@cvsroot]]", contents(set)); //$NON-NLS-1$
		set.mergeWith(moved());
		assertEquals("[docs@newroot, extras@cvsroot, tools@newroot] [Tools[docs@newroot]]", contents(set)); //$NON-NLS-1$
		assertEquals("[extras, tools]", names(set.getStandaloneProjects())); //$NON-NLS-1$
	}

	@Test
	void aReplacedProjectSetHoldsOnlyTheFile() throws Exception {
		TeamProjectSetDefinition set = tools();
		set.replaceWith(moved());
		assertEquals("[docs@newroot, tools@newroot] [Tools[docs@newroot]]", contents(set)); //$NON-NLS-1$
	}

	@Test
	void aWorkingSetWithoutANameIsRemovedWithItsProjects() throws Exception {
		TeamProjectSetDefinition set = new TeamProjectSetDefinition(ClientBlueprintRequirementScope.SHARED,
				psf(project("cvsroot", "tools"), "/tools")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		set.remove(new HashSet<WorkingSetDefinition>(set.getWorkingSets()), null);
		assertEquals("[] []", contents(set)); //$NON-NLS-1$
	}

	private static String names(Set<ProjectDefinition> projects) {
		Set<String> names = new TreeSet<String>();
		for (ProjectDefinition project : projects)
			names.add(project.getName());
		return names.toString();
	}

	@Test
	void aPreferenceNodeMergedKeepsTheTargetsOtherKeysAndReplacedDoesNot() throws Exception {
		EquinoxHarness.runScenario(PreferenceMergeAndReplace.class);
	}

	@Test
	void onlyAPreferencesExportIsImportedWithoutTheKeysNeverShared() throws Exception {
		EquinoxHarness.runScenario(PreferencesFromFile.class);
	}

	/** Preferences read as the section reads a profile's (no export-root check). */
	static IExportedPreferences read(String data) throws Exception {
		return EclipsePreferencesToolkit.getExportedPreferences(new ByteArrayInputStream(data.getBytes("UTF-8"))); //$NON-NLS-1$
	}

	/** Merge (EclipsePreferencesToolkit.merge), then Replace as Promote and Demote do it: the target's node dropped first. */
	public static class PreferenceMergeAndReplace implements Runnable {
		@Override
		public void run() {
			try {
				String team = "file_export_version=3.0\n/instance/org.eclipse.ui.editors/lineNumberRuler=true\n" //$NON-NLS-1$
						+ "/instance/org.eclipse.ui.editors/tabWidth=4\n"; //$NON-NLS-1$
				IEclipsePreferences mine = (IEclipsePreferences) read("file_export_version=3.0\n/instance/org.eclipse.ui.editors/tabWidth=8\n" //$NON-NLS-1$
						+ "/instance/org.eclipse.ui.editors/spacesForTabs=true\n").node("/instance/org.eclipse.ui.editors"); //$NON-NLS-1$ //$NON-NLS-2$

				IExportedPreferences merged = read(team);
				EclipsePreferencesToolkit.merge(merged, mine);
				String editors = "/instance/org.eclipse.ui.editors"; //$NON-NLS-1$
				assertEquals("[lineNumberRuler, spacesForTabs, tabWidth]", keys(merged.node(editors))); //$NON-NLS-1$
				assertEquals("8", merged.node(editors).get("tabWidth", null)); //$NON-NLS-1$ //$NON-NLS-2$

				IExportedPreferences replaced = read(team);
				replaced.node(editors).removeNode();
				EclipsePreferencesToolkit.merge(replaced, mine);
				assertEquals("[spacesForTabs, tabWidth]", keys(replaced.node(editors))); //$NON-NLS-1$
				String data = EclipsePreferencesToolkit.toData(replaced);
				assertTrue(data.contains("/instance/org.eclipse.ui.editors/tabWidth=8") && !data.contains("lineNumberRuler"), data); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		private static String keys(org.osgi.service.prefs.Preferences node) throws Exception {
			return new TreeSet<String>(java.util.Arrays.asList(node.keys())).toString();
		}
	}

	/**
	 * A file is taken only as an Eclipse export (the line \!/= marks its root): the brief form with
	 * no such line, or a project set, is refused (the user gets "Error Importing Properties"). Keys
	 * never shared go, and so do the nodes they leave empty.
	 */
	public static class PreferencesFromFile implements Runnable {
		@Override
		public void run() {
			try {
				File folder = Files.createTempDirectory("epf").toFile(); //$NON-NLS-1$
				File export = new File(folder, "export.epf"); //$NON-NLS-1$
				Files.writeString(export.toPath(), "\\!/=\nfile_export_version=3.0\n/instance/org.eclipse.ui/showIntro=false\n" //$NON-NLS-1$
						+ "/instance/org.example/key=value\n"); //$NON-NLS-1$
				String data = EclipsePreferencesToolkit.getPreferencesFromFile(export).getData();
				assertTrue(data.startsWith("file_export_version=3.0\n") && data.contains("/instance/org.example/key=value"), data); //$NON-NLS-1$ //$NON-NLS-2$
				assertFalse(data.contains("org.eclipse.ui"), data); //$NON-NLS-1$

				refused(folder, "plain.epf", "file_export_version=3.0\n/instance/org.example/key=value\n"); //$NON-NLS-1$ //$NON-NLS-2$
				refused(folder, "tools.psf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<psf version=\"2.0\">\n</psf>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		/** (assertThrows needs a JUnit package that the platform does not offer) */
		private static void refused(File folder, String name, String content) throws Exception {
			File file = new File(folder, name);
			Files.writeString(file.toPath(), content);
			try {
				EclipsePreferencesToolkit.getPreferencesFromFile(file);
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage().startsWith("Invalid file format"), e.getMessage()); //$NON-NLS-1$
				return;
			}
			throw new AssertionError(name + " taken"); //$NON-NLS-1$
		}
	}
}
