package com.privavik.pulse.client.common.collab.ui.tests.inside;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.collab.ui.app.ProfilePageView;
import com.privavik.pulse.client.common.collab.ui.tab.overview.UpdatesAvailableSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.widgets.Hyperlink;

/** The profile jobs, in order, as the demo account, against one stand-in server. */
public class ProfileScenarios {

	static final String PROFILE = "bp-1"; //$NON-NLS-1$
	static final String TITLE = "Demo Profile"; //$NON-NLS-1$

	static IViewPart view(String id) {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(id);
	}

	static SizzleSection section(String title) {
		IViewPart page = view(ProfilePageView.ID);
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(page);
		return UiScenario.find(page.getSite().getShell(), SizzleSection.class, title);
	}

	/** The value shown beside a field label of About This Profile, e.g. "Install state:". */
	static String field(String label) {
		Label name = UiScenario.find(section("About This Profile"), Label.class, label); //$NON-NLS-1$
		Control[] siblings = name.getParent().getChildren();
		for (int i = 0; i < siblings.length - 1; i++)
			if (siblings[i] == name)
				return ((Label) siblings[i + 1]).getText();
		throw new AssertionError(label);
	}

	/** The profile shown in the profile page. */
	static LazyBlueprint shown() {
		return (LazyBlueprint) ShareScenarios.profiles().getSelection()[0].getData();
	}

	static boolean hasSharedSite(LazyBlueprint bp, String uri) {
		for (ClientBlueprintRequirement r : bp.getRequirementsByScope(ClientBlueprintRequirementScope.SHARED))
			if (r instanceof ClientBlueprintUpdateSite && uri.equals(((ClientBlueprintUpdateSite) r).getUpdateSiteURI().toString()))
				return true;
		return false;
	}

	static IAction syncNow() {
		return UiScenario.action(section("About This Profile").getToolBarManager(), "Sync Now"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The demo account's profile opens from the list and shows its state. */
	public static class OpenProfile extends UiScenario {
		@Override
		protected void runInUi() {
			ShareScenarios.logIn(this, "demo@example.com"); //$NON-NLS-1$
			Table list = ShareScenarios.profiles();
			waitFor("the profile in the list", () -> list.getItemCount() == 1); //$NON-NLS-1$
			assertEquals(TITLE, list.getItem(0).getText());
			list.setSelection(0);
			list.notifyListeners(SWT.Selection, new Event());
			waitFor("the profile's details", () -> !field("Sync state:").startsWith("<")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertEquals("Not currently installed", field("Install state:")); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(field("Shared state:").startsWith("Shared with"), field("Shared state:")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			CTabFolder tabs = find(view(ProfilePageView.ID).getSite().getShell(), CTabFolder.class,
					t -> t.getItemCount() > 0 && "Overview".equals(t.getItem(0).getText())); //$NON-NLS-1$
			assertTrue(tabs != null, "the profile's tabs"); //$NON-NLS-1$
			assertEquals("[Overview, Software, Collaboration]", //$NON-NLS-1$
					java.util.Arrays.toString(java.util.Arrays.stream(tabs.getItems()).map(CTabItem::getText).toArray()));
			assertTrue(((org.eclipse.swt.widgets.Composite) tabs.getItem(0).getControl()).getChildren().length > 0,
					"the first tab is built"); //$NON-NLS-1$
		}
	}

	/** Sync Now brings another member's change; a conflicting local change is reverted on request. */
	public static class SyncNowAndRevert extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			LazyBlueprint demo = shown();
			SecondMember.addSharedSite(PROFILE, "file:/member/two"); //$NON-NLS-1$
			syncNow().run();
			waitFor("the other member's change", () -> hasSharedSite(demo, "file:/member/two")); //$NON-NLS-1$ //$NON-NLS-2$

			demo.addRequirement(ClientBlueprintRequirementScope.SHARED, SecondMember.site("file:/demo")); //$NON-NLS-1$
			SecondMember.addSharedSite(PROFILE, "file:/member/two/again"); //$NON-NLS-1$
			syncNow().run();
			waitFor("the out-of-sync state", () -> demo.getTransientContext().isOutOfSync()); //$NON-NLS-1$
			waitFor("the out-of-sync text", () -> field("Sync state:").contains("modified") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					|| field("Sync state:").startsWith("Out of sync")); //$NON-NLS-1$ //$NON-NLS-2$

			whenShellOpens("Revert Configuration?", dialog -> press(dialog, "Revert configuration")); //$NON-NLS-1$ //$NON-NLS-2$
			syncNow().run();
			waitFor("the server's configuration", () -> hasSharedSite(demo, "file:/member/two/again") //$NON-NLS-1$ //$NON-NLS-2$
					&& !hasSharedSite(demo, "file:/demo")); //$NON-NLS-1$
			check();
			assertTrue(!demo.getTransientContext().isOutOfSync());
		}
	}

	/** The run button installs the profile (its pending changes are accepted). */
	public static class Apply extends UiScenario {
		@Override
		protected void runInUi() {
			Hyperlink run = find(view(ProfilePageView.ID).getSite().getShell(), Hyperlink.class, h -> h.getText() != null
					&& !h.getText().isEmpty() && h.isVisible() && find(section("About This Profile"), Hyperlink.class, x -> x == h) == null); //$NON-NLS-1$
			SoftwareScenarios.activate(run);
			waitFor("the installed state", () -> "Installed".equals(field("Install state:"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(shown().isInstalled());
		}
	}

	/** The profile's software is listed by scope in both tabs. */
	public static class SoftwareByScope extends UiScenario {
		@Override
		protected void runInUi() {
			CTabFolder tabs = find(view(ProfilePageView.ID).getSite().getShell(), CTabFolder.class,
					t -> t.getItemCount() > 0 && "Overview".equals(t.getItem(0).getText())); //$NON-NLS-1$
			for (String[] tab : new String[][] { { "Overview", "Summary of Software" }, { "Software", "My Software" } }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				CTabItem item = java.util.Arrays.stream(tabs.getItems()).filter(i -> i.getText().equals(tab[0])).findFirst().get();
				tabs.setSelection(item);
				tabs.notifyListeners(SWT.Selection, selectionOf(item));
				SizzleSection section = find(item.getControl(), SizzleSection.class, tab[1]);
				waitFor(tab[1] + " rows", () -> rows(section).contains("Example Viewer")); //$NON-NLS-1$ //$NON-NLS-2$
				assertTrue(rows(section).contains("Example Tools"), rows(section)); //$NON-NLS-1$
			}
		}

		private static Event selectionOf(CTabItem item) {
			Event e = new Event();
			e.item = item;
			return e;
		}

		private static String rows(SizzleSection section) {
			StringBuilder all = new StringBuilder();
			find(section, Table.class, t -> {
				for (TableItem row : t.getItems())
					all.append(row.getText(0)).append('\n');
				return false;
			});
			return all.toString();
		}
	}

	/** The profile's members and groups are listed in the Collaboration tab with their permissions. */
	public static class Collaborators extends UiScenario {
		@Override
		protected void runInUi() {
			SoftwareScenarios.tab("Collaboration"); //$NON-NLS-1$
			Table users = find(section("Collaborative Users"), Table.class, t -> true); //$NON-NLS-1$
			waitFor("the collaborators", () -> users.getItemCount() == 2); //$NON-NLS-1$
			assertEquals("Demo User (you) Owner, Demo Team Owner", users.getItem(0).getText(0) + " " + users.getItem(0).getText(1) //$NON-NLS-1$ //$NON-NLS-2$
					+ ", " + users.getItem(1).getText(0) + " " + users.getItem(1).getText(1)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** The list is within the tab, not below its bottom edge. */
	public static class CollaboratorsShown extends UiScenario {
		@Override
		protected void runInUi() {
			SoftwareScenarios.tab("Collaboration"); //$NON-NLS-1$
			Table users = find(section("Collaborative Users"), Table.class, t -> true); //$NON-NLS-1$
			int bottom = users.toDisplay(0, users.getSize().y).y;
			assertTrue(users.getSize().y > 0 && bottom <= window().toDisplay(0, window().getClientArea().height).y,
					"the list is shown"); //$NON-NLS-1$
		}
	}

	/** Each topic of Manage Settings opens its own section. */
	public static class Topics extends UiScenario {
		@Override
		protected void runInUi() {
			SoftwareScenarios.tab("Collaboration"); //$NON-NLS-1$
			Table topics = find(section("Manage Settings"), Table.class, t -> true); //$NON-NLS-1$
			String[][] opened = { { "Launch Settings", "Launch Settings" }, { "Names and Presentation", "Names and Presentation" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					{ "Projects and Working Sets", "Projects and Working Sets" }, { "Software", "Manage Software" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					{ "Workspace Preferences", "Workspace Preferences" } }; //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(opened.length, topics.getItemCount());
			for (int i = 0; i < opened.length; i++) {
				assertEquals(opened[i][0], topics.getItem(i).getText(0));
				topics.setSelection(i);
				topics.notifyListeners(SWT.Selection, new Event());
				String title = opened[i][1];
				waitFor(title, () -> find(SoftwareScenarios.tab("Collaboration"), SizzleSection.class, //$NON-NLS-1$
						sec -> sec.getVisible() && title.equals(sec.getText())) != null);
			}
		}
	}

	/** Showing profiles one after another leaves none of the old tabs' sections listening. */
	public static class SwitchProfiles extends UiScenario {
		static final List<IStatus> errors = new ArrayList<IStatus>();

		@Override
		protected void runInUi() {
			Platform.addLogListener((status, plugin) -> {
				if (status.getSeverity() == IStatus.ERROR)
					errors.add(status);
			});
			ShareScenarios.logIn(this, "second@example.com"); //$NON-NLS-1$
			for (int i = 0; i < 3; i++)
				for (String title : new String[] { "Second Profile", TITLE }) { //$NON-NLS-1$
					ShareScenarios.openCollaboration(title);
					SoftwareScenarios.tab("Software"); //$NON-NLS-1$
					SoftwareScenarios.tab("Overview"); //$NON-NLS-1$
				}
			new Apply().runInUi();
		}
	}

	/** Declines the managed changes with their checkbox, then re-checks for updates. */
	public static class DeclineAndRecheck extends UiScenario {
		@Override
		protected void runInUi() {
			Button all = managedChanges();
			all.setSelection(!all.getSelection());
			click(all);
			assertEquals(all.getSelection(), accepted());
			action(section("Updates Available").getToolBarManager(), "Re-check for Updates").run(); //$NON-NLS-1$ //$NON-NLS-2$
		}

		static Button managedChanges() {
			return find(SoftwareScenarios.tab("Overview"), Button.class, //$NON-NLS-1$
					b -> (b.getStyle() & SWT.CHECK) != 0 && "Managed Changes".equals(b.getText())); //$NON-NLS-1$
		}

		static boolean accepted() {
			return shown().getTransientContext().getPendingChanges().getGroup("managed.changes").getState() //$NON-NLS-1$
					== ClientBlueprintSelectableGroup.GroupState.SELECTED;
		}
	}

	/** The shown checkbox follows the group again, and Sync Now runs; no error was logged. */
	public static class CheckboxFollowsAndSyncs extends UiScenario {
		@Override
		protected void runInUi() {
			waitFor("the changes accepted again", () -> DeclineAndRecheck.accepted() //$NON-NLS-1$
					&& DeclineAndRecheck.managedChanges().getSelection());
			syncNow().run();
		}
	}

	/** A load that reaches the Overview's Updates Available part after its profile was dropped refreshes nothing. */
	public static class LateLoadOnDroppedPart extends UiScenario {
		@Override
		protected void runInUi() {
			CTabFolder tabs = (CTabFolder) SoftwareScenarios.tab("Overview").getParent(); //$NON-NLS-1$
			UpdatesAvailableSectionPart dropped = (UpdatesAvailableSectionPart) java.util.Arrays.stream(
					((AbstractFormPart) tabs.getSelection().getData()).getManagedForm().getParts())
					.filter(p -> p.getClass() == UpdatesAvailableSectionPart.class).findFirst().get();
			ShareScenarios.openCollaboration("Second Profile"); //$NON-NLS-1$
			dropped.iuLoaded();
			long past = System.currentTimeMillis() + 1500;
			waitFor("the job's delay", () -> System.currentTimeMillis() > past); //$NON-NLS-1$
		}
	}

	public static class NothingLogged extends UiScenario {
		@Override
		protected void runInUi() {
			assertTrue(SwitchProfiles.errors.isEmpty(), () -> SwitchProfiles.errors.get(0).getMessage()
					+ ": " + SwitchProfiles.errors.get(0).getException()); //$NON-NLS-1$
		}
	}
}
