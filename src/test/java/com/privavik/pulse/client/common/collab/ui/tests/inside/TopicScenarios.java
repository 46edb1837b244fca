package com.privavik.pulse.client.common.collab.ui.tests.inside;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/** The collaboration topic jobs of the demo profile, in order, as the demo account. */
public class TopicScenarios {

	/** Selects the topic in the Collaboration tab's Manage Settings list and returns its section, shown. */
	static SizzleSection topic(String name, String title) {
		Table topics = settings();
		for (int i = 0; i < topics.getItemCount(); i++)
			if (name.equals(topics.getItem(i).getText(0))) {
				topics.setSelection(i);
				topics.notifyListeners(SWT.Selection, new Event());
			}
		UiScenario.waitFor(title, () -> shownSection(title) != null);
		return shownSection(title);
	}

	private static SizzleSection shownSection(String title) {
		return UiScenario.find(SoftwareScenarios.tab("Collaboration"), SizzleSection.class, //$NON-NLS-1$
				s -> s.isVisible() && title.equals(s.getText()));
	}

	/** The Collaboration tab's Manage Settings list, shown. */
	private static Table settings() {
		SoftwareScenarios.tab("Collaboration"); //$NON-NLS-1$
		return UiScenario.find(ProfileScenarios.section("Manage Settings"), Table.class, t -> true); //$NON-NLS-1$
	}

	/** The "Manage Settings" rows as "topic: label". */
	static List<String> topicRows() {
		Table topics = settings();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < topics.getItemCount(); i++)
			rows.add(topics.getItem(i).getText(0) + ": " + topics.getItem(i).getText(1)); //$NON-NLS-1$
		return rows;
	}

	/** The check boxes of the section with that text, in their order. */
	static List<Button> boxes(SizzleSection section, String text) {
		List<Button> boxes = new ArrayList<Button>();
		UiScenario.find(section, Button.class, b -> text.equals(b.getText()) && !boxes.add(b));
		return boxes;
	}

	/** Ticks the box, then types the value in the field beside (or below) it. */
	static void override(Button box, String value) {
		box.setSelection(true);
		UiScenario.click(box);
		Control[] siblings = box.getParent().getChildren();
		for (int i = 0; i < siblings.length - 1; i++)
			if (siblings[i] == box)
				((Text) siblings[i + 1]).setText(value);
	}

	/** The catalog ids of the software rows of a titled list. */
	static List<Integer> software(String list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (TableItem row : rows(list))
			if (row.getData() instanceof ClientBlueprintRequiredSoftware)
				ids.add(((ClientBlueprintRequiredSoftware) row.getData()).getCatalogSoftwareID());
		return ids;
	}

	/** Selects the row of the catalog software in a titled list, as a click does. */
	static void select(String list, int catalogId) {
		for (TableItem row : rows(list))
			if (row.getData() instanceof ClientBlueprintRequiredSoftware
					&& ((ClientBlueprintRequiredSoftware) row.getData()).getCatalogSoftwareID() == catalogId)
				SoftwareScenarios.titled(list).getViewer().setSelection(new StructuredSelection(row.getData()), true);
	}

	private static TableItem[] rows(String list) {
		return ((Table) SoftwareScenarios.titled(list).getViewer().getControl()).getItems();
	}

	/** The row labels of a titled list, sorted (the lists keep no order). */
	static String sorted(String list) {
		List<String> rows = SoftwareScenarios.rows(list);
		rows.sort(null);
		return rows.toString();
	}

	/** The XPath of an element's attribute in a scope of the demo profile, in the server's state. */
	static String at(String scope, String element, String attribute) {
		return "/state/profile[@id='bp-1']/scope[@name='" + scope + "']/" + element + "/@" + attribute; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Syncs the profile now and waits until the server keeps the value at the XPath. */
	static void syncedUntil(String xpath, String value) {
		ProfileScenarios.syncNow().run();
		UiScenario.waitFor(xpath, () -> {
			try {
				return value.equals(SoftwareScenarios.server(xpath));
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** The value of a branding attribute that the server keeps for the demo profile. */
	static String branding(String scope, String attribute) throws Exception {
		return SoftwareScenarios.server(at(scope, "branding", attribute)); //$NON-NLS-1$
	}

	/** Manage Settings lists each topic with what it shares and what it keeps personal. */
	public static class Counts extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			new ProfileScenarios.OpenProfile().runInUi();
			SoftwareScenarios.tab("Collaboration"); //$NON-NLS-1$
			waitFor("the counts", () -> !topicRows().get(0).endsWith(": ")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("[Launch Settings: 1 shared / 1 personal, Names and Presentation: 2 shared / 1 personal, " //$NON-NLS-1$
					+ "Projects and Working Sets: , Software: 3 shared / 2 personal, Workspace Preferences: 1 shared]", topicRows().toString()); //$NON-NLS-1$
		}
	}

	/** The Software topic lists the profile's shared and personal software, with the p2 names once loaded. */
	public static class SoftwareTopic extends UiScenario {
		@Override
		protected void runInUi() {
			topic("Software", "Manage Software"); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("[1]", software("Shared").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("[2]", software("Personal").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Shown again, the rows name the catalog software, its features and the related feature
	 * by their p2 names (loaded in the background; the open section does not follow them).
	 */
	public static class SoftwareNamed extends UiScenario {
		@Override
		protected void runInUi() {
			topic("Software", "Manage Software"); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("[Example Tools, Example Tools, Example Tools Extras]", sorted("Shared")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("[Example Viewer, Example Viewer]", sorted("Personal")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Example Viewer is shared (Example Tools, which it implies, is shared already) and Example
	 * Tools stops being shared with its related software, whose own row may move while Example
	 * Tools is shared; the server keeps the moves.
	 */
	public static class ShareSoftware extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			SizzleSection section = topic("Software", "Manage Software"); //$NON-NLS-1$ //$NON-NLS-2$
			SoftwareScenarios.select("Shared", "Example Tools Extras"); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(action(section.getToolBarManager(), "Stop Sharing").isEnabled(), "the related software's own Stop Sharing"); //$NON-NLS-1$ //$NON-NLS-2$
			select("Personal", 2); //$NON-NLS-1$
			whenShellOpens("Share Implied Software", dialog -> press(dialog, "Share")); //$NON-NLS-1$ //$NON-NLS-2$
			SoftwareScenarios.contextMenu("Personal", "Share"); //$NON-NLS-1$ //$NON-NLS-2$
			check();
			select("Shared", 1); //$NON-NLS-1$
			whenShellOpens("Stop Sharing Related Software", dialog -> press(dialog, "Stop Sharing")); //$NON-NLS-1$ //$NON-NLS-2$
			SoftwareScenarios.contextMenu("Shared", "Stop Sharing"); //$NON-NLS-1$ //$NON-NLS-2$
			check();
			assertEquals("[2]", software("Shared").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("[1]", software("Personal").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(SoftwareScenarios.rows("Personal").contains("Example Tools Extras"), "the related software moved too"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			syncedUntil(at("PERSONAL", "software", "catalog-id"), "1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertEquals("2", SoftwareScenarios.server(at("SHARED", "software", "catalog-id"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertEquals("com.example.tools.extras.feature.group", SoftwareScenarios.server(at("PERSONAL", "related", "name"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	/** The profile gets a personal name (shown in the list) and a new personal category, kept after the section is shown again. */
	public static class PersonalName extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			SizzleSection names = topic("Names and Presentation", "Names and Presentation"); //$NON-NLS-1$ //$NON-NLS-2$
			override(boxes(names, "Name").get(0), "My Demo"); //$NON-NLS-1$ //$NON-NLS-2$
			Combo category = UiScenario.find(names, Combo.class, c -> true);
			whenShellOpens("New Profile Category", dialog -> { //$NON-NLS-1$
				UiScenario.find(dialog, Text.class, t -> true).setText("Mine"); //$NON-NLS-1$
				press(dialog, "OK"); //$NON-NLS-1$
			});
			category.select(category.indexOf("Create profile category...")); //$NON-NLS-1$
			category.notifyListeners(SWT.Selection, new Event());
			waitFor("the new category", () -> "Mine".equals(category.getText())); //$NON-NLS-1$ //$NON-NLS-2$
			check();
			topic("Software", "Manage Software"); //$NON-NLS-1$ //$NON-NLS-2$
			topic("Names and Presentation", "Names and Presentation"); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("Mine", category.getText(), "the personal category is shown again"); //$NON-NLS-1$ //$NON-NLS-2$
			syncedUntil(at("PERSONAL", "branding", "group-name"), "Mine"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertEquals("My Demo", branding("PERSONAL", "title")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			waitFor("the personal name in the list", () -> ShareScenarios.listed().equals("[My Demo]")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("Demo", branding("SHARED", "group-name"), "the team's category is kept"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	/** The shared name, audience and initial folder names are set for everyone; a value equal to the base one is not kept. */
	public static class SharedNames extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			SizzleSection names = topic("Names and Presentation", "Names and Presentation"); //$NON-NLS-1$ //$NON-NLS-2$
			override(boxes(names, "Name").get(1), "Team Demo"); //$NON-NLS-1$ //$NON-NLS-2$
			override(boxes(names, "Audience").get(0), "Example teams"); //$NON-NLS-1$ //$NON-NLS-2$
			override(boxes(names, "Profile").get(0), "TeamProfile"); //$NON-NLS-1$ //$NON-NLS-2$
			override(boxes(names, "Workspace").get(0), "demo-workspace"); //$NON-NLS-1$ //$NON-NLS-2$
			syncedUntil(at("SHARED", "branding", "title"), "Team Demo"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertEquals("Example teams", branding("SHARED", "audience")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertEquals("TeamProfile", branding("SHARED", "install-directory-name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertEquals("", branding("SHARED", "workspace-name"), "the base workspace name is not repeated"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertTrue(branding("SHARED", "description").startsWith("The demo team's"), "the description is kept"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}
}
