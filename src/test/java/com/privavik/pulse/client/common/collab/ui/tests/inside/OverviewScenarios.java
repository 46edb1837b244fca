package com.privavik.pulse.client.common.collab.ui.tests.inside;

import static com.privavik.pulse.client.common.collab.ui.tests.inside.SoftwareScenarios.catalogIds;
import static com.privavik.pulse.client.common.collab.ui.tests.inside.SoftwareScenarios.rows;
import static com.privavik.pulse.client.common.collab.ui.tests.inside.SoftwareScenarios.tab;
import static com.privavik.pulse.client.common.collab.ui.tests.inside.SoftwareScenarios.titled;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.widgets.FormText;

/** The Overview tab jobs of the demo profile, in order, as the demo account. */
public class OverviewScenarios {

	/** Ticks or unticks the row of the Most Popular Software list. */
	static void tickPopular(String row, boolean checked) {
		Table table = (Table) titled("Most Popular Software").getViewer().getControl(); //$NON-NLS-1$
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].getText(0).equals(row))
				SoftwareScenarios.tick(table, i, checked);
	}

	/** Unticking popular software removes it after a question; ticking it adds it again. */
	public static class QuickAdd extends UiScenario {
		@Override
		protected void runInUi() throws Exception {
			new ProfileScenarios.OpenProfile().runInUi();
			tab("Overview"); //$NON-NLS-1$
			whenShellOpens("Remove Example Viewer", dialog -> press(dialog, "Yes")); //$NON-NLS-1$ //$NON-NLS-2$
			tickPopular("Example Viewer", false); //$NON-NLS-1$
			check();
			assertFalse(catalogIds(ClientBlueprintRequirementScope.PERSONAL).contains(2));
			tickPopular("Example Viewer", true); //$NON-NLS-1$
			assertTrue(catalogIds(ClientBlueprintRequirementScope.PERSONAL).contains(2));
		}
	}

	/** The quick-add box searches the whole catalog; no match shows nothing. */
	public static class QuickAddSearch extends UiScenario {
		@Override
		protected void runInUi() {
			tab("Overview"); //$NON-NLS-1$
			SoftwareScenarios.search("Overview", "files"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static class QuickAddFound extends UiScenario {
		@Override
		protected void runInUi() {
			waitFor("the search result", () -> rows("Search Results").equals(List.of("Example Viewer"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(((Table) titled("Search Results").getViewer().getControl()).getItem(0).getChecked(), //$NON-NLS-1$
					"software in the profile is ticked"); //$NON-NLS-1$
			SoftwareScenarios.search("Overview", "nothing like it"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static class QuickAddNothingFound extends UiScenario {
		@Override
		protected void runInUi() {
			waitFor("no search result", () -> rows("Search Results").isEmpty()); //$NON-NLS-1$ //$NON-NLS-2$
			SoftwareScenarios.search("Overview", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Once installed, a removal is a managed change; declining them leaves nothing to apply. */
	public static class DeclineManagedChanges extends UiScenario {
		@Override
		protected void runInUi() {
			new ProfileScenarios.Apply().runInUi();
			tab("Overview"); //$NON-NLS-1$
			whenShellOpens("Remove Example Viewer", dialog -> press(dialog, "Yes")); //$NON-NLS-1$ //$NON-NLS-2$
			tickPopular("Example Viewer", false); //$NON-NLS-1$
			check();
		}
	}

	public static class ManagedChangeShown extends UiScenario {
		@Override
		protected void runInUi() {
			waitFor("the managed change", () -> rows("Managed Changes").contains("Example Viewer")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Updates Available grew with the group that appeared: its rows are within sight
			Composite updates = find(ProfileScenarios.section("Updates Available"), TitledViewersScrolledComposite.class, c -> true); //$NON-NLS-1$
			Table changes = (Table) titled("Managed Changes").getViewer().getControl(); //$NON-NLS-1$
			assertTrue(changes.toDisplay(0, changes.getSize().y).y <= updates.toDisplay(0, updates.getClientArea().height).y,
					"the managed changes are shown whole"); //$NON-NLS-1$
			Button all = find(tab("Overview"), Button.class, b -> (b.getStyle() & SWT.CHECK) != 0 && "Managed Changes".equals(b.getText())); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(all.getSelection(), "managed changes are accepted at first"); //$NON-NLS-1$
			all.setSelection(false);
			click(all);
		}
	}

	public static class NothingToApply extends UiScenario {
		@Override
		protected void runInUi() {
			waitFor("nothing to apply", () -> find(ProfileScenarios.section("Pending Changes"), FormText.class, //$NON-NLS-1$ //$NON-NLS-2$
					t -> text(t).startsWith("There are no selected changes")) != null); //$NON-NLS-1$
		}
	}

	/** Re-check for Updates starts the check over, with the changes accepted again. */
	public static class Recheck extends UiScenario {
		@Override
		protected void runInUi() {
			action(ProfileScenarios.section("Updates Available").getToolBarManager(), "Re-check for Updates").run(); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static class ChangesAcceptedAgain extends UiScenario {
		@Override
		protected void runInUi() {
			waitFor("the managed change to apply", () -> find(ProfileScenarios.section("Pending Changes"), FormText.class, //$NON-NLS-1$ //$NON-NLS-2$
					t -> text(t).startsWith("Managed Changes")) != null); //$NON-NLS-1$
		}
	}

	/** The second What Next? link (tabbed to, then Enter) opens the Collaboration tab. */
	public static class FollowWhatNext extends UiScenario {
		@Override
		protected void runInUi() {
			tab("Overview"); //$NON-NLS-1$
			FormText links = find(ProfileScenarios.section("What Next?"), FormText.class, //$NON-NLS-1$
					t -> text(t).contains("Manage settings and collaboration")); //$NON-NLS-1$
			SoftwareScenarios.followLink(links, 2);
		}
	}

	public static class CollaborationTabShown extends UiScenario {
		@Override
		protected void runInUi() {
			SoftwareScenarios.waitForTab("Collaboration"); //$NON-NLS-1$
		}
	}

	/** Once the profile is shared with nobody else (its group removed), What Next? says so at once. */
	public static class WhatNextAfterSharingStops extends UiScenario {
		@Override
		protected void runInUi() {
			FormText whatNext = find(ProfileScenarios.section("What Next?"), FormText.class, //$NON-NLS-1$
					t -> text(t).contains("Add or change")); //$NON-NLS-1$
			assertTrue(text(whatNext).contains("being shared with"), text(whatNext)); //$NON-NLS-1$
			CollaborationScenarios.select("Demo Team"); //$NON-NLS-1$
			SoftwareScenarios.contextMenu(CollaborationScenarios.users(), "Remove"); //$NON-NLS-1$
			waitFor("What Next? without the sharing", () -> !text(whatNext).contains("being shared with")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
