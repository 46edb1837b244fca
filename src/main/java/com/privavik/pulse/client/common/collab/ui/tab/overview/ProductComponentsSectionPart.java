/*
 * Lists a profile's components in one read-only column, sorted by their shown names.
 * isInterestingRequirement limits the requirement changes that count to the same three kinds that
 * isComponent accepts. refresh rebuilds the whole list from the blueprint's merged requirements.
 * refresh also stores the blueprint's catalog in a field that the label provider reads, so the
 * catalog is set before setInput makes the viewer ask for labels.
 */
package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The Overview's alternative to the software summary, shown when a product-components provider
 * accepts the profile: the components the product is made of, one row each, read-only. They are
 * the profile's software of every scope (catalog software by its catalog title, related software
 * and capabilities by name).
 */
public class ProductComponentsSectionPart extends BlueprintAwareSectionPart {

	private TitledTableViewer componentsViewer;

	/** The catalog of the blueprint shown, for the titles; null when it has none. */
	private ClientCatalog catalog;

	/**
	 * The widgets are built in the constructor, so componentsViewer exists before any refresh can
	 * use it.
	 */
	public ProductComponentsSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);
		createContents(toolkit);
	}

	/**
	 * The section's client is a scrolled composite of titled viewers. The table is made inside its
	 * content composite and then registered with addTitledSection so that the composite manages
	 * it.
	 */
	public void createContents(FormToolkit toolkit) {
		SizzleSection section = getSection();
		section.setText("Product Components");
		section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/managedsoftware.png"));

		TitledViewersScrolledComposite scrolledComposite = new TitledViewersScrolledComposite(getContentsParent(),
				toolkit);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite content = (Composite) scrolledComposite.getContent();
		section.setClient(scrolledComposite);

		// There is one column, so columnIndex is ignored in each method and every index gets the
		// header "Component".
		componentsViewer = new TitledTableViewer(content, toolkit, new IColumnProvider() {
			public int getNumberOfColumns() {
				return 1;
			}

			public int getColumnStyle(int columnIndex) {
				return SWT.NONE;
			}

			public String getColumnName(int columnIndex) {
				return "Component";
			}
		}, false);
		componentsViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		componentsViewer.setTitle("Components");
		// The input is a List, which ArrayContentProvider turns into rows. A plain ViewerSorter
		// orders rows by their label text, so the shown order does not follow
		// getMergedRequirements.
		componentsViewer.setContentProvider(new ArrayContentProvider());
		componentsViewer.setLabelProvider(new ComponentLabelProvider());
		componentsViewer.setSorter(new ViewerSorter());
		scrolledComposite.addTitledSection(componentsViewer);
	}

	@Override
	protected boolean isInterestingRequirement(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		// Changes to any other kind of requirement do not trigger a refresh of this section.
		return isComponent(requirement);
	}

	@Override
	protected void refresh(LazyBlueprint blueprint, RefreshTrigger trigger, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		// refreshes can still arrive after the section's widgets are gone
		if (getContentsParent().isDisposed())
			return;
		// The catalog is fetched again on every refresh, so the titles follow the blueprint
		// currently shown.
		try {
			catalog = blueprint.getCatalog();
		} catch (CoreException e) {
			// without a catalog the software is named by its catalog id
			catalog = null;
		}
		// The list is rebuilt from scratch each time, so a removed requirement disappears without
		// tracking what changed.
		List<ClientBlueprintRequirement> components = new ArrayList<ClientBlueprintRequirement>();
		for (ClientBlueprintRequirement candidate : blueprint.getMergedRequirements()) {
			if (isComponent(candidate))
				components.add(candidate);
		}
		componentsViewer.setInput(components);
	}

	/**
	 * The check uses instanceof, so subclasses of the three kinds count too, and null is never a
	 * component.
	 */
	private static boolean isComponent(ClientBlueprintRequirement requirement) {
		return requirement instanceof ClientBlueprintRequiredSoftware
				|| requirement instanceof ClientBlueprintRelatedSoftware
				|| requirement instanceof ClientBlueprintRequiredCapability;
	}

	/** Names a component. */
	private class ComponentLabelProvider extends LabelProvider implements ITableLabelProvider {

		/**
		 * The column shows text only.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Every column gets the same text as getText, which the sorter also uses.
		 */
		public String getColumnText(Object element, int columnIndex) {
			return getText(element);
		}

		@Override
		public String getText(Object element) {
			// For example, catalog software id 42 shows as "Software #42" when there is no
			// catalog, when the catalog has no entry for 42, or when that entry's title is null;
			// otherwise it shows the catalog title.
			if (element instanceof ClientBlueprintRequiredSoftware) {
				int id = ((ClientBlueprintRequiredSoftware) element).getCatalogSoftwareID();
				ClientCatalogSoftware software = catalog == null ? null : catalog.getSoftwareByID(id);
				return software != null && software.getTitle() != null ? software.getTitle() : "Software #" + id;
			}
			if (element instanceof ClientBlueprintRelatedSoftware)
				return ((ClientBlueprintRelatedSoftware) element).getName();
			if (element instanceof ClientBlueprintRequiredCapability)
				return ((ClientBlueprintRequiredCapability) element).getName();
			// Any other element falls back to its string form, and a null element shows as "null".
			return String.valueOf(element);
		}
	}
}
