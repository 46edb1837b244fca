package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A section showing one FormText built from {@link #getMessage()}, optionally followed by extra
 * controls. The constructor builds the contents, so subclasses must not rely on their own fields
 * in initializeSection, getMessage or createExtraComponents. The text is rebuilt when the form
 * input is set, on refresh, and when the input (a LazyBlueprint) changes: a sync brought changes,
 * or a requirement (such as a sharing) was added or removed.
 */
public abstract class FormTextSectionPart extends SizzleSectionPart {

	protected FormText formText;

	/** The form input listened to, if a LazyBlueprint. */
	private LazyBlueprint blueprint;

	/** Posted to the display thread, since the changes come from any thread. */
	private final ILazyBlueprintListener listener = new LazyBlueprintsAdapter() {
		@Override
		public void lazyBlueprintStructuralChange(LazyBlueprint lazyBlueprint) {
			Display.getDefault().asyncExec(() -> updateMessage());
		}

		@Override
		public void lazyBlueprintRequirementAdded(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope,
				ClientBlueprintRequirement requirement) {
			Display.getDefault().asyncExec(() -> updateMessage());
		}

		@Override
		public void lazyBlueprintRequirementRemoved(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope,
				ClientBlueprintRequirement requirement) {
			Display.getDefault().asyncExec(() -> updateMessage());
		}
	};

	public FormTextSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);
		createContents(toolkit);
	}

	/**
	 * Initializes the section, then fills the form text and adds the extra components below it.
	 */
	public void createContents(FormToolkit toolkit) {
		SizzleSection section = getSection();
		initializeSection(section);

		Composite client = toolkit.createComposite(getContentsParent());
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		client.setLayout(layout);
		section.setClient(client);

		formText = toolkit.createFormText(client, true);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		// A small hint lets the text wrap to the width it is given.
		data.widthHint = 100;
		formText.setLayoutData(data);
		formText.setText(getMessage(), true, false);

		createExtraComponents(toolkit, client);
	}

	/**
	 * Complete FormText markup (a form element) for the current input.
	 */
	protected abstract String getMessage();

	/**
	 * Sets the section's title and image.
	 */
	protected abstract void initializeSection(SizzleSection section);

	/**
	 * Adds controls below the text, in a one-column grid. Does nothing by default.
	 */
	protected void createExtraComponents(FormToolkit toolkit, Composite parent) {
	}

	@Override
	public boolean setFormInput(Object input) {
		updateMessage();
		return false;
	}

	@Override
	public void refresh() {
		super.refresh();
		updateMessage();
	}

	@Override
	public void dispose() {
		if (blueprint != null) {
			blueprint.removeListener(listener);
		}
		super.dispose();
	}

	/**
	 * The listener follows the form's input here: a part added after the input was set hears of it
	 * only on refresh.
	 */
	private void updateMessage() {
		if (formText == null || formText.isDisposed()) {
			return;
		}
		Object input = getManagedForm() == null ? null : getManagedForm().getInput();
		if (input != blueprint) {
			if (blueprint != null) {
				blueprint.removeListener(listener);
			}
			blueprint = input instanceof LazyBlueprint ? (LazyBlueprint) input : null;
			if (blueprint != null) {
				blueprint.addListener(listener);
			}
		}
		formText.setText(getMessage(), true, false);
		getSection().childrenUpdated();
	}
}
