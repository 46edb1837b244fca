package com.privavik.pulse.client.common.collab.ui.tests.inside;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.privavik.pulse.client.common.collab.ui.tests.inside.UiScenario.action;
import static com.privavik.pulse.client.common.collab.ui.tests.inside.UiScenario.find;
import static com.privavik.pulse.client.common.collab.ui.tests.inside.UiScenario.window;

import com.privavik.pulse.client.common.collab.ui.app.ProfilePageView;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredCapability;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewer;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Document;

/** The Software tab jobs of the demo profile, in order, as the demo account. */
public class SoftwareScenarios {

	/** Signs in as the demo account, opens its profile and the Software tab. */
	public static class OpenSoftwareTab extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			new ProfileScenarios.OpenProfile().runInUi();
			tab("Software"); //$NON-NLS-1$
			waitFor("the catalog", () -> !rows("Pulse Catalog").isEmpty()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** The control of the profile tab with that title, shown. */
	static Composite tab(String title) {
		CTabFolder tabs = find(ProfileScenarios.view(ProfilePageView.ID).getSite().getShell(), CTabFolder.class,
				t -> t.getItemCount() > 0 && "Overview".equals(t.getItem(0).getText())); //$NON-NLS-1$
		CTabItem item = Arrays.stream(tabs.getItems()).filter(i -> i.getText().equals(title)).findFirst().get();
		tabs.setSelection(item);
		Event e = new Event();
		e.item = item;
		tabs.notifyListeners(SWT.Selection, e);
		return (Composite) item.getControl();
	}

	/** The titled table or tree of the Software tab (or of an open dialog) with that title. */
	static TitledViewer titled(String title) {
		List<Shell> shells = new ArrayList<Shell>(Arrays.asList(window().getDisplay().getShells()));
		shells.remove(window());
		shells.add(window()); // dialogs first
		for (Shell shell : shells) {
			Control body = shell.isVisible() ? find(shell, Control.class, c -> c.isVisible() && c.getData("titled.viewer") instanceof TitledViewer //$NON-NLS-1$
					&& title.equals(((TitledViewer) c.getData("titled.viewer")).getTitle())) : null; //$NON-NLS-1$
			if (body != null)
				return (TitledViewer) body.getData("titled.viewer"); //$NON-NLS-1$
		}
		throw new AssertionError("no list " + title); //$NON-NLS-1$
	}

	/** The row labels of a titled list (none while it is not shown); trees are opened fully first. */
	static List<String> rows(String title) {
		List<String> rows = new ArrayList<String>();
		TitledViewer list;
		try {
			list = titled(title);
		} catch (AssertionError notShown) {
			return rows;
		}
		for (Item item : items(list))
			rows.add(item.getText());
		return rows;
	}

	private static List<Item> items(TitledViewer viewer) {
		List<Item> all = new ArrayList<Item>();
		Control control = viewer.getViewer().getControl();
		if (control instanceof Table) {
			all.addAll(Arrays.asList(((Table) control).getItems()));
		} else {
			((AbstractTreeViewer) viewer.getViewer()).expandAll();
			collect(((Tree) control).getItems(), all);
		}
		return all;
	}

	private static void collect(TreeItem[] items, List<Item> all) {
		for (TreeItem item : items) {
			all.add(item);
			collect(item.getItems(), all);
		}
	}

	/** Selects the row with that label in a titled list, as a click does. */
	static Object select(String list, String row) {
		TitledViewer viewer = titled(list);
		for (Item item : items(viewer))
			if (row.equals(item.getText()) && item.getData() != null) {
				viewer.getViewer().setSelection(new StructuredSelection(item.getData()), true);
				return item.getData();
			}
		throw new AssertionError("no row " + row + " in " + list + ": " + rows(list)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Chooses an item of the list's context menu. */
	static void contextMenu(String list, String text) {
		contextMenu(titled(list).getViewer().getControl(), text);
	}

	/** Chooses an item of the control's context menu; it must be enabled. */
	static void contextMenu(Control control, String text) {
		Menu menu = control.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems())
			if (text.equals(item.getText())) {
				assertTrue(item.isEnabled(), text + " is enabled"); //$NON-NLS-1$
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		throw new AssertionError("no menu item " + text); //$NON-NLS-1$
	}

	/**
	 * Chooses View Details... in the list's context menu. The dialog opens without blocking: this
	 * waits until it was filled and closed.
	 */
	static void viewDetails(String list) {
		contextMenu(list, "View Details..."); //$NON-NLS-1$
		UiScenario.waitFor("View Details closed", () -> Arrays.stream(window().getDisplay().getShells()) //$NON-NLS-1$
				.noneMatch(s -> "View Details".equals(s.getText()))); //$NON-NLS-1$
	}

	/** Ticks or unticks a row of a check-box table, as a click on its box does. */
	static void tick(Table table, int row, boolean checked) {
		TableItem item = table.getItem(row);
		item.setChecked(checked);
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		table.notifyListeners(SWT.Selection, e);
	}

	/** The catalog software ids of a scope of the shown profile. */
	static List<Integer> catalogIds(ClientBlueprintRequirementScope scope) {
		List<Integer> ids = new ArrayList<Integer>();
		for (ClientBlueprintRequirement r : ProfileScenarios.shown().getRequirementsByScope(scope))
			if (r instanceof ClientBlueprintRequiredSoftware)
				ids.add(((ClientBlueprintRequiredSoftware) r).getCatalogSoftwareID());
		return ids;
	}

	/** The server's answer to an XPath over its kept state. */
	static String server(String xpath) throws Exception {
		File state = new File(System.getProperty("collab.standin.dir"), "state.xml"); //$NON-NLS-1$ //$NON-NLS-2$
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(state);
		return XPathFactory.newInstance().newXPath().evaluate(xpath, doc);
	}

	/** The catalog tree, the popular software and the library, with the details pane. */
	public static class Browse extends UiScenario {
		@Override
		protected void runInUi() {
			assertEquals("[Example Software, Development Tools, Example Tools (w/related), Viewers, Example Viewer]", //$NON-NLS-1$
					rows("Pulse Catalog").toString()); //$NON-NLS-1$
			assertEquals("[Example Tools (w/related), Example Viewer]", rows("Quick-Add Popular Plug-ins").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			// only its root: the library's sites load as its folders open
			assertEquals("Stand-in Library", ((Tree) titled("Update Site Library").getViewer().getControl()).getItem(0).getText()); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("[Stand-in Update Site, Loading...]", rows("Public Sites").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			select("Pulse Catalog", "Example Viewer"); //$NON-NLS-1$ //$NON-NLS-2$
			Label description = find(tab("Software"), Label.class, //$NON-NLS-1$
					l -> l.isVisible() && l.getText().startsWith("A viewer for the files")); //$NON-NLS-1$
			assertTrue(description != null, "the details pane shows the selected software"); //$NON-NLS-1$
		}
	}

	/** The public site shows its p2 contents once loaded in the background. */
	public static class PublicSiteLoaded extends UiScenario {
		@Override
		protected void runInUi() {
			waitFor("the public site's features", () -> rows("Public Sites").contains("Example Viewer")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * The search words filter the lists. The search runs in a background job that posts its
	 * work to the UI thread, which runs it once this step returns.
	 */
	public static class Search extends UiScenario {
		@Override
		protected void runInUi() {
			search("Software", "tools viewer"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** The lists show what matches every word; an empty search shows everything again. */
	public static class SearchApplied extends UiScenario {
		@Override
		protected void runInUi() {
			waitFor("the filtered catalog", () -> !rows("Pulse Catalog").contains("Example Tools (w/related)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(rows("Pulse Catalog").contains("Example Viewer"), rows("Pulse Catalog").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertEquals("[Example Viewer]", rows("Quick-Add Popular Plug-ins").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			search("Software", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static class SearchCleared extends UiScenario {
		@Override
		protected void runInUi() {
			waitFor("the whole catalog", () -> rows("Pulse Catalog").contains("Example Tools (w/related)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/** Types the words in the search field and presses Enter. */
	static void search(String tab, String words) {
		Text search = find(tab(tab), Text.class, t -> (t.getStyle() & SWT.SEARCH) != 0); //$NON-NLS-1$
		search.setText(words);
		Event e = new Event();
		e.character = '\r';
		e.keyCode = SWT.CR;
		search.notifyListeners(SWT.KeyUp, e);
	}

	/** Removing the shared Example Tools removes Example Viewer, which needs it. */
	public static class Remove extends UiScenario {
		@Override
		protected void runInUi() {
			select("Shared Software", "Example Tools (1 related)"); //$NON-NLS-1$ //$NON-NLS-2$
			whenShellOpens("Remove Example Tools", dialog -> press(dialog, "Remove")); //$NON-NLS-1$ //$NON-NLS-2$
			contextMenu("Shared Software", "Remove"); //$NON-NLS-1$ //$NON-NLS-2$
			check();
			assertEquals("[]", catalogIds(ClientBlueprintRequirementScope.SHARED).toString()); //$NON-NLS-1$
			assertEquals("[]", catalogIds(ClientBlueprintRequirementScope.PERSONAL).toString()); //$NON-NLS-1$
			waitFor("the table without it", () -> !rows("Shared Software").contains("Example Tools (1 related)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/** Catalog software is added to the personal scope with the related software ticked. */
	public static class AddWithRelated extends UiScenario {
		@Override
		protected void runInUi() {
			select("Pulse Catalog", "Example Tools (w/related)"); //$NON-NLS-1$ //$NON-NLS-2$
			whenShellOpens("Select Related Software", dialog -> { //$NON-NLS-1$
				tick(find(dialog, Table.class, t -> (t.getStyle() & SWT.CHECK) != 0), 0, true); // Example Tools Extras
				press(dialog, "OK"); //$NON-NLS-1$
			});
			contextMenu("Pulse Catalog", "Add to Profile..."); //$NON-NLS-1$ //$NON-NLS-2$
			check();
			assertEquals("[1]", catalogIds(ClientBlueprintRequirementScope.PERSONAL).toString()); //$NON-NLS-1$
			waitFor("My Software", () -> rows("Personal Software").contains("Example Tools (1 related)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			waitFor("the recent list", () -> rows("My Recently Added Software").contains("Example Tools (w/related)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/** Sharing Example Viewer shares Example Tools, which it implies, too. */
	public static class Share extends UiScenario {
		@Override
		protected void runInUi() {
			assertEquals("[1]", catalogIds(ClientBlueprintRequirementScope.PERSONAL).toString(), "Example Tools, which it implies, is there"); //$NON-NLS-1$ //$NON-NLS-2$
			select("Pulse Catalog", "Example Viewer"); //$NON-NLS-1$ //$NON-NLS-2$
			contextMenu("Pulse Catalog", "Add to Profile..."); //$NON-NLS-1$ //$NON-NLS-2$
			waitFor("Example Viewer added", () -> catalogIds(ClientBlueprintRequirementScope.PERSONAL).contains(2)); //$NON-NLS-1$
			select("Personal Software", "Example Viewer"); //$NON-NLS-1$ //$NON-NLS-2$
			whenShellOpens("Share Implied Software", dialog -> press(dialog, "Share")); //$NON-NLS-1$ //$NON-NLS-2$
			contextMenu("Personal Software", "Share"); //$NON-NLS-1$ //$NON-NLS-2$
			check();
			assertEquals("[1, 2]", sorted(catalogIds(ClientBlueprintRequirementScope.SHARED))); //$NON-NLS-1$
			assertEquals("[]", catalogIds(ClientBlueprintRequirementScope.PERSONAL).toString()); //$NON-NLS-1$
		}
	}

	/** Example Tools stops being shared with its related software; the server keeps it personal. */
	public static class StopSharing extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			select("Shared Software", "Example Tools (1 related)"); //$NON-NLS-1$ //$NON-NLS-2$
			whenShellOpens("Stop Sharing Related Software", dialog -> press(dialog, "Stop Sharing")); //$NON-NLS-1$ //$NON-NLS-2$
			contextMenu("Shared Software", "Stop Sharing"); //$NON-NLS-1$ //$NON-NLS-2$
			check();
			assertEquals("[1]", catalogIds(ClientBlueprintRequirementScope.PERSONAL).toString()); //$NON-NLS-1$
			ProfileScenarios.syncNow().run();
			String personal = "/state/profile[@id='bp-1']/scope[@name='PERSONAL']"; //$NON-NLS-1$
			waitFor("the server's copy", () -> { //$NON-NLS-1$
				try {
					return "1".equals(server(personal + "/software/@catalog-id")) //$NON-NLS-1$ //$NON-NLS-2$
							&& server(personal + "/related/@name").startsWith("com.example.tools.extras"); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (Exception e) {
					return false;
				}
			});
			assertEquals("2", server("/state/profile[@id='bp-1']/scope[@name='SHARED']/software/@catalog-id")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** View Details of catalog software; unticking its related software drops it from the profile. */
	public static class ViewDetails extends UiScenario {
		@Override
		protected void runInUi() {
			select("Personal Software", "Example Tools (1 related)"); //$NON-NLS-1$ //$NON-NLS-2$
			whenShellOpens("View Details", dialog -> { //$NON-NLS-1$
				shows(dialog, "Related Software"); //$NON-NLS-1$
				Table related = (Table) titled("Related Software").getViewer().getControl(); //$NON-NLS-1$
				assertTrue(related.getItem(0).getChecked(), "the related software is ticked"); //$NON-NLS-1$
				tick(related, 0, false); // Example Tools Extras
				dialog.close();
			});
			viewDetails("Personal Software"); //$NON-NLS-1$
			check();
			waitFor("the related software gone", () -> !rows("Personal Software").contains("Example Tools (1 related)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(rows("Personal Software").contains("Example Tools (0 related)"), rows("Personal Software").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/** An illegal version range is refused with its message; a legal one is kept. */
	public static class ConstrainVersion extends UiScenario {
		@Override
		protected void runInUi() {
			LazyBlueprintRequiredCapability capability = (LazyBlueprintRequiredCapability) select("Shared Software", "Example Tools"); //$NON-NLS-1$ //$NON-NLS-2$
			whenShellOpens("View Details", dialog -> { //$NON-NLS-1$
				List<Combo> combos = new ArrayList<Combo>();
				UiScenario.waitFor("the version range", () -> { //$NON-NLS-1$
					combos.clear();
					find(dialog, Combo.class, c -> !combos.add(c));
					return combos.size() >= 2 && "2.0.0".equals(combos.get(1).getText()); //$NON-NLS-1$
				});
				Combo maximum = combos.get(1); // minimum, then maximum
				maximum.setText("0.5"); //$NON-NLS-1$
				assertTrue(find(dialog, Label.class, l -> "Illegal version range".equals(l.getText())) != null); //$NON-NLS-1$
				assertEquals("[1.0.0,2.0.0)", capability.getOmniRange().toString()); //$NON-NLS-1$
				maximum.setText("1.5.0"); //$NON-NLS-1$
				dialog.close();
			});
			viewDetails("Shared Software"); //$NON-NLS-1$
			check();
			assertEquals("[1.0.0,1.5.0)", capability.getOmniRange().toString()); //$NON-NLS-1$
		}
	}

	/** The Add Update Site dialog refuses a malformed URL, then adds the site to the personal scope. */
	public static class AddUpdateSite extends UiScenario {
		@Override
		protected void runInUi() {
			add("Mine", new File("stubs/updatesite").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
			waitFor("the site in My Software", () -> rows("Personal Software").contains("Mine")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			waitFor("the site's features", () -> rows("Personal Sites").contains("Example Viewer")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		/** Adds the site through the add site link's dialog, which first refuses a malformed URL. */
		void add(String name, String url) {
			whenShellOpens("Add Update Site", dialog -> { //$NON-NLS-1$
				List<Text> fields = new ArrayList<Text>();
				find(dialog, Text.class, t -> !fields.add(t));
				fields.get(0).setText(name);
				fields.get(1).setText("no site"); //$NON-NLS-1$
				assertTrue(!find(dialog, org.eclipse.swt.widgets.Button.class, "OK").isEnabled(), "a malformed URL is refused"); //$NON-NLS-1$ //$NON-NLS-2$
				fields.get(1).setText(url);
				press(dialog, "OK"); //$NON-NLS-1$
			});
			activate(find(tab("Software"), org.eclipse.ui.forms.widgets.Hyperlink.class, "add site")); //$NON-NLS-1$ //$NON-NLS-2$
			check();
		}
	}

	/**
	 * The site that the test serves over http and a site where nothing listens are added; the
	 * tree, opened, loads them in the background once this step returns.
	 */
	public static class AddHttpUpdateSite extends AddUpdateSite {
		@Override
		protected void runInUi() {
			add("Over Http", System.getProperty("collab.http.site")); //$NON-NLS-1$ //$NON-NLS-2$
			add("Dead", System.getProperty("collab.dead.site")); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(rows("Personal Sites").containsAll(Arrays.asList("Over Http", "Dead")), rows("Personal Sites").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	/** Over http, the served site shows its features, the dead one its error instead of "Loading...". */
	public static class HttpSitesLoaded extends UiScenario {
		@Override
		protected void runInUi() {
			waitFor("the http site's features", () -> rowsUnder("Personal Sites", "Over Http").contains("Example Viewer")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			waitFor("the dead site's error", () -> rowsUnder("Personal Sites", "Dead").toString().startsWith("[Unable to connect")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	/** The row labels under a row of a titled tree, opened fully. */
	static List<String> rowsUnder(String title, String row) {
		List<Item> under = new ArrayList<Item>();
		for (Item item : items(titled(title)))
			if (row.equals(item.getText()))
				collect(((TreeItem) item).getItems(), under);
		List<String> rows = new ArrayList<String>();
		for (Item item : under)
			rows.add(item.getText());
		return rows;
	}

	/** The site's name is edited in its View Details dialog. */
	public static class EditUpdateSite extends UiScenario {
		@Override
		protected void runInUi() {
			ClientBlueprintUpdateSite site = (ClientBlueprintUpdateSite) select("Personal Software", "Mine"); //$NON-NLS-1$ //$NON-NLS-2$
			whenShellOpens("View Details", dialog -> { //$NON-NLS-1$
				shows(dialog, "URL:"); //$NON-NLS-1$
				find(dialog, Text.class, t -> t.isVisible() && "Mine".equals(t.getText())).setText("Mine Two"); //$NON-NLS-1$ //$NON-NLS-2$
				dialog.close();
			});
			viewDetails("Personal Software"); //$NON-NLS-1$
			check();
			assertEquals("Mine Two", site.getAlias()); //$NON-NLS-1$
			waitFor("the new name in My Software", () -> rows("Personal Software").contains("Mine Two")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Example Tools is installed below its newest version, which its range leaves out. The
	 * update check runs in the background and shows its result once this step returns.
	 */
	public static class SoftwareUpdates extends UiScenario {
		@Override
		protected void runInUi() {
			LazyBlueprintRequiredCapability capability = (LazyBlueprintRequiredCapability) select("Shared Software", "Example Tools"); //$NON-NLS-1$ //$NON-NLS-2$
			capability.setOmniRange(new org.eclipse.equinox.p2.metadata.VersionRange("[1.0.0,1.1.0)")); //$NON-NLS-1$
			install();
		}
	}

	/** No update outside the profile's range is offered; the range is then widened and the updates checked again. */
	public static class NoUpdateOutsideTheRange extends UiScenario {
		@Override
		protected void runInUi() {
			waitFor("the update check", () -> ProfileScenarios.shown().getTransientContext().getPendingChanges() //$NON-NLS-1$
					.isGroupProcessed("software.updates")); //$NON-NLS-1$
			new UpdateInstalled().runInUi();
			assertTrue(!rows("Software Updates").contains("Example Tools"), rows("Software Updates").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			LazyBlueprintRequiredCapability capability = (LazyBlueprintRequiredCapability) select("Shared Software", "Example Tools"); //$NON-NLS-1$ //$NON-NLS-2$
			capability.setOmniRange(new org.eclipse.equinox.p2.metadata.VersionRange("[1.0.0,2.0.0)")); //$NON-NLS-1$
			action(ProfileScenarios.section("Software Updates Available").getToolBarManager(), "Re-check for Updates").run(); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** The ticked update is installed by the run button. */
	public static class UpdateOffered extends UiScenario {
		@Override
		protected void runInUi() {
			waitFor("the update", () -> rows("Software Updates").contains("Example Tools")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			install();
		}
	}

	public static class UpdateInstalled extends UiScenario {
		@Override
		protected void runInUi() {
			waitFor("no more updates", () -> find(tab("Software"), Label.class, //$NON-NLS-1$ //$NON-NLS-2$
					l -> l.isVisible() && l.getText().startsWith("There are no updates available at this time.")) != null); //$NON-NLS-1$
		}
	}

	/** The second member adds Example Tools alone from the catalog to the second profile and installs it. */
	public static class InstallCatalogSoftware extends UiScenario {
		@Override
		protected void runInUi() {
			ShareScenarios.logIn(this, "second@example.com"); //$NON-NLS-1$
			ShareScenarios.openCollaboration("Second Profile"); //$NON-NLS-1$
			tab("Software"); //$NON-NLS-1$
			waitFor("the catalog", () -> !rows("Pulse Catalog").isEmpty()); //$NON-NLS-1$ //$NON-NLS-2$
			select("Pulse Catalog", "Example Tools (w/related)"); //$NON-NLS-1$ //$NON-NLS-2$
			whenShellOpens("Select Related Software", dialog -> press(dialog, "Skip")); //$NON-NLS-1$ //$NON-NLS-2$
			contextMenu("Pulse Catalog", "Add to Profile..."); //$NON-NLS-1$ //$NON-NLS-2$
			check();
			install();
		}
	}

	/** The feature that the catalog software requires is recorded in the installation's p2 profile. */
	public static class CatalogSoftwareRecorded extends UiScenario {
		@Override
		protected void runInUi() {
			waitFor("the feature in the p2 profile", () -> !ProfileScenarios.shown().lookupBlueprint().getProfile().query( //$NON-NLS-1$
					QueryUtil.createIUQuery("com.example.tools.feature.group", Version.create("1.1.0.v20240601")), null).isEmpty()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** The update sites that a software item uses are listed from its View Details dialog. */
	public static class SoftwareUpdateSites extends UiScenario {
		@Override
		protected void runInUi() {
			select("Personal Software", "Example Tools (0 related)"); //$NON-NLS-1$ //$NON-NLS-2$
			String site = new File("stubs/updatesite").getAbsoluteFile().toURI().getPath(); //$NON-NLS-1$
			whenShellOpens("View Details", dialog -> { //$NON-NLS-1$
				shows(dialog, "Related Software"); //$NON-NLS-1$
				whenShellOpens("Update Sites for Example Tools", sites -> { //$NON-NLS-1$
					Table table = find(sites, Table.class, t -> true);
					assertTrue(table.getItemCount() > 0 && table.getItem(0).getText().contains(site), table.getItem(0).getText());
					sites.close();
				});
				SizzleSection software = find(dialog, SizzleSection.class, sec -> sec.isVisible() && "Example Tools".equals(sec.getText())); //$NON-NLS-1$
				action(software.getToolBarManager(), "View Update Sites...").run(); //$NON-NLS-1$
				dialog.close();
			});
			viewDetails("Personal Software"); //$NON-NLS-1$
			check();
		}
	}

	/** Presses the profile's run button (install or apply). */
	static void install() {
		new ProfileScenarios.Apply().runInUi();
	}

	/** Activates a hyperlink as Enter on it does. */
	static void activate(Control link) {
		Event enter = new Event();
		enter.character = '\r';
		link.notifyListeners(SWT.KeyDown, enter);
	}

	/** Follows the n-th link of the text: Tab n times to it, as a user does, then Enter. */
	static void followLink(org.eclipse.ui.forms.widgets.FormText text, int n) {
		for (int i = 0; i < n; i++) {
			Event tab = new Event();
			tab.detail = SWT.TRAVERSE_TAB_NEXT;
			text.notifyListeners(SWT.Traverse, tab);
		}
		activate(text);
	}

	/** Waits until the profile page shows the tab with that title. */
	static void waitForTab(String title) {
		CTabFolder tabs = find(ProfileScenarios.view(ProfilePageView.ID).getSite().getShell(), CTabFolder.class,
				t -> t.getItemCount() > 0 && "Overview".equals(t.getItem(0).getText())); //$NON-NLS-1$
		UiScenario.waitFor("the " + title + " tab", () -> title.equals(tabs.getSelection().getText())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Waits until the dialog shows the label, as it raises the details of the chosen item. */
	static void shows(Shell dialog, String label) {
		UiScenario.waitFor(label, () -> find(dialog, Label.class, l -> l.isVisible() && label.equals(l.getText())) != null);
	}

	private static String sorted(List<Integer> ids) {
		ids.sort(null);
		return ids.toString();
	}
}
