/*
 * Builds and drives an editor section for one required software capability of a blueprint. It
 * shows the capability's ID and its latest and installed versions, and lets the user either leave
 * the version open or constrain it to a range with a minimum and an optional maximum.
 * createContents builds the widget tree once, with two StackLayouts: one swaps between the open
 * panel and the constrained panel, the other between the no-maximum panel and the maximum panel.
 * refresh and versionCalculated copy the capability's stored range into the controls while the
 * refreshing flag is set. User edits flow through updateVersionRange, which builds a VersionRange
 * and writes it back with setOmniRange. The part registers with three lazy loaders in the
 * constructor, removes them in dispose, and repaints on the display thread when titles or versions
 * arrive.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.software.AllCapabilityVersionsLazyLoader;
import com.privavik.pulse.client.contrib.ui.provisional.software.IIULazyLoaderListener;
import com.privavik.pulse.client.contrib.ui.provisional.software.IULazyLoader;
import com.privavik.pulse.client.contrib.ui.provisional.software.IVersionLazyLoaderListener;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredCapability;
import com.privavik.pulse.client.contrib.ui.provisional.software.SoftwareVersionLazyLoader;
import com.privavik.pulse.client.contrib.ui.provisional.software.VersionFormat;
import com.privavik.pulse.client.contrib.ui.provisional.software.VersionFormat.VersionFormatStyle;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.common.ui.ImageServices;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.util.SortedSet;

import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Allows the user to configure information about a specific software component
 * for an installation model.
 */
public class CapabilitySectionPart extends SoftwareSelectionAwareSectionPart
		implements IIULazyLoaderListener, IVersionLazyLoaderListener {

	/**
	 * Only these characters may be inserted into the minimum and maximum combos; both verify
	 * listeners reject an insertion if it contains any other character.
	 */
	private static final String VERSION_CHARS = "0123456789.";
	/**
	 * The current PULSE component that is being configured
	 */
	protected LazyBlueprintRequiredCapability currentCapability;

	/*
	 * General stuff
	 */
	private Label idLabel;
	/**
	 * Filled in refresh with the capability's latest version, qualifier included, as is the
	 * installed version label below.
	 */
	private Label latestVersionLabel;
	private Label installedVersionLabel;

	/*
	 * Starting version stuff
	 */
	protected Button emptyVersionRadio;
	/**
	 * Paired with emptyVersionRadio; refreshRangeInformation always leaves exactly one of the two
	 * selected, and their state decides whether updateVersionRange builds a range from the combos
	 * or writes the empty range.
	 */
	protected Button constrainedVersionRadio;
	/**
	 * Holds emptyParent and constrainedParent; stackLayout.topControl picks the visible one, and a
	 * layout() call is needed afterwards for a switch to show on screen.
	 */
	protected Composite stackComposite;
	protected StackLayout stackLayout;
	protected Composite emptyParent;
	private FormText emptyVersionFormText;

	/**
	 * Scrolling host for versionsViewer; versionCalculated uses its content's dispose state to
	 * stop once the section is gone, and its display to reach the UI thread.
	 */
	private TitledViewersScrolledComposite titledComposite;
	private TitledTableViewer versionsViewer;

	protected Composite constrainedParent;
	private FormText constrainedVersionFormText;

	/**
	 * Minimum version picker; getVersionFromCombo uses its selected item when the text matches a
	 * listed version, and parses the typed text otherwise.
	 */
	private ComboViewer startCombo;
	private Button startInclusiveRadio;
	private Button startExclusiveRadio;

	/*
	 * Ending version stuff
	 */
	private Button constrainEndButton;
	/**
	 * Same pattern as stackComposite, for the maximum: endStackLayout.topControl is noEndParent
	 * while no maximum is set and useEndParent while the check box is on.
	 */
	protected Composite endStackComposite;
	protected StackLayout endStackLayout;
	protected Composite noEndParent;
	private FormText noEndFormText;

	protected Composite useEndParent;
	/**
	 * Maximum version picker; updateVersionRange reads it only while constrainEndButton is
	 * checked.
	 */
	private ComboViewer endCombo;
	private Button endInclusiveRadio;
	private Button endExclusiveRadio;

	/*
	 * State
	 */
	private boolean refreshing = false;
	/**
	 * Set by getVersionFromCombo, or when the VersionRange constructor fails, during one
	 * updateVersionRange call, and reset at the start of that call; while it is set, the
	 * capability's range is left unchanged.
	 */
	private boolean errorCreatingVersion = false;

	/**
	 * Registers with the three lazy loader singletons before building the widgets; dispose removes
	 * the same three registrations, so the part stays registered for exactly its lifetime.
	 */
	public CapabilitySectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);
		IULazyLoader.getDefault().addListener(this);
		SoftwareVersionLazyLoader.getDefault().addListener(this);
		AllCapabilityVersionsLazyLoader.getDefault().addListener(this);
		createContents(toolkit);
	}

	/**
	 * Builds the whole widget tree once, using placeholder texts that refresh replaces once a
	 * capability is selected; no capability exists yet at this point, which is why the explanation
	 * helpers accept null.
	 */
	public void createContents(FormToolkit toolkit) {
		SizzleSection section = getSection();

		// Placeholder title until refresh sets the capability's title.
		section.setText("This will change");
		section.setImage(ImageServices.createScaled(CommonCollabUIActivator
				.getImage(new SystemOverrideScope(),
						"com.privavik.pulse.explorer.image.installable.unit"),
				48, 48));
		// Passing null yields the placeholder info form.
		section.setInfoMessage(getSectionInfoMessage(null));

		Composite client = toolkit.createComposite(getContentsParent(),
				SWT.NONE);
		section.setClient(client);
		((GridData)client.getLayoutData()).verticalAlignment = SWT.FILL;
		{
			// Two columns: a field label on the left and its value on the right; headings and
			// radio buttons span both columns.
			GridLayout layout = new GridLayout(2, false);
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			client.setLayout(layout);
		}

		// id
		{
			Label label = toolkit.createLabel(client, "ID:", SWT.NONE);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			PulseToolkit.getDefault().adaptFieldLabel(toolkit, label);

			idLabel = toolkit.createLabel(client, "", SWT.WRAP);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			// Together with SWT.WRAP and horizontal grab, the width hint keeps a long ID from
			// widening the section; the text wraps instead.
			data.widthHint = 100;
			idLabel.setLayoutData(data);
		}

		// versions info
		{
			Label label = toolkit.createLabel(client, "Versions",
					SWT.NONE);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
			data.verticalIndent = 3;
			label.setLayoutData(data);
			PulseToolkit.getDefault().adaptHeadingLabel(toolkit, label);

			Label latestLabel = toolkit.createLabel(client, "Latest:",
					SWT.NONE);
			latestLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
					false));
			PulseToolkit.getDefault().adaptFieldLabel(toolkit, latestLabel);

			latestVersionLabel = toolkit.createLabel(client, "", SWT.NORMAL);
			GridData data2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
			latestVersionLabel.setLayoutData(data2);

			Label installedLabel = toolkit.createLabel(client, "Installed:",
					SWT.NONE);
			installedLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
					false, false));
			PulseToolkit.getDefault().adaptFieldLabel(toolkit, installedLabel);

			installedVersionLabel = toolkit.createLabel(client, "", SWT.NORMAL);
			GridData data3 = new GridData(SWT.FILL, SWT.CENTER, true, false);
			installedVersionLabel.setLayoutData(data3);
		}

		// start of version controls
		{
			Label label = toolkit.createLabel(client, "Version Constraint",
					SWT.NONE);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
			data.verticalIndent = 3;
			label.setLayoutData(data);
			PulseToolkit.getDefault().adaptHeadingLabel(toolkit, label);

			emptyVersionRadio = toolkit.createButton(client,
					"Use latest version", SWT.RADIO);
			GridData data2 = new GridData(SWT.FILL, SWT.CENTER, false, false, 2,
					1);
			emptyVersionRadio.setLayoutData(data2);
			// SWT sends selection events to both the radio that gains selection and the one that
			// loses it, so this listener runs on a switch in either direction. It swaps the
			// visible panel and pushes the new state through updateVersionRange.
			emptyVersionRadio.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (emptyVersionRadio.getSelection()) {
						stackLayout.topControl = emptyParent;
					} else {
						stackLayout.topControl = constrainedParent;
					}
					stackComposite.layout();
					updateVersionRange();
				}
			});

			constrainedVersionRadio = toolkit.createButton(client,
					"Constrain version used by profile", SWT.RADIO);
			GridData data3 = new GridData(SWT.FILL, SWT.CENTER, false, false, 2,
					1);
			constrainedVersionRadio.setLayoutData(data3);
			// Only swaps the panel; the matching updateVersionRange call comes from
			// emptyVersionRadio's listener, which also fires as that radio is deselected.
			constrainedVersionRadio
					.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							if (emptyVersionRadio.getSelection()) {
								stackLayout.topControl = emptyParent;
							} else {
								stackLayout.topControl = constrainedParent;
							}
							stackComposite.layout();
						}
					});
		}

		{
			stackComposite = toolkit.createComposite(client, SWT.NONE);
			GridData data = new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1);
			data.verticalIndent = 2;
			stackComposite.setLayoutData(data);
			// Neither panel is visible until topControl is assigned at the end of createContents.
			stackLayout = new StackLayout();
			stackLayout.marginHeight = 0;
			stackLayout.marginWidth = 0;
			stackComposite.setLayout(stackLayout);
		}

		// composite shown when the latest version is used
		{
			emptyParent = toolkit.createComposite(stackComposite, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			// Indents the panel beneath the radio buttons that control it.
			layout.marginLeft = 10;
			emptyParent.setLayout(layout);
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
			emptyParent.setLayoutData(data);

			emptyVersionFormText = toolkit.createFormText(emptyParent, false);
			{
				GridData data2 = new GridData(SWT.FILL, SWT.FILL, true, false);
				data2.widthHint = 100;
				emptyVersionFormText.setLayoutData(data2);
			}
			PulseToolkit.getDefault().adaptFormText(toolkit,
					emptyVersionFormText);
			// Null gives the placeholder; refresh and iuLoaded replace it with capability-specific
			// text, which FormText parses as markup because parseTags is true.
			emptyVersionFormText.setText(getEmptyVersionExplanation(null), true,
					false);

			// viewer for known versions
			{
				titledComposite = new TitledViewersScrolledComposite(
						emptyParent, toolkit);
				titledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
						true, true));
				{
					Composite tcContent = (Composite) titledComposite
							.getContent();

					// Read-only table of every version known for the capability, shown with
					// qualifiers, unlike the combos, which drop them.
					versionsViewer = new TitledTableViewer(tcContent, toolkit,
							new VersionsColumnProvider(), false);
					GridData data2 = new GridData(SWT.FILL, SWT.FILL, true, true);
					versionsViewer.getControl().setLayoutData(data2);
					versionsViewer
							.setContentProvider(new VersionsContentProvider());
					versionsViewer.setLabelProvider(new VersionsLabelProvider(
							VersionFormatStyle.WITH_QUALIFIER));
					versionsViewer.setSorter(new PulseSorter());
					versionsViewer.setTitle("Versions Found");
					versionsViewer.setInfoMessage(getVersionsViewerInfoMessage());
				}

				titledComposite.addTitledSection(versionsViewer);
			}
		}

		// composite for the version selection by typing
		{
			constrainedParent = toolkit.createComposite(stackComposite,
					SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			layout.marginLeft = 10;
			constrainedParent.setLayout(layout);
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
			constrainedParent.setLayoutData(data);

			constrainedVersionFormText = toolkit.createFormText(
					constrainedParent, false);
			{
				GridData data2 = new GridData(SWT.FILL, SWT.FILL, true, false);
				data2.widthHint = 100;
				constrainedVersionFormText.setLayoutData(data2);
			}
			PulseToolkit.getDefault().adaptFormText(toolkit,
					constrainedVersionFormText);
			constrainedVersionFormText.setText(
					getConstrainedVersionExplanation(null), true, false);

			{
				Composite startComposite = toolkit.createComposite(
						constrainedParent, SWT.NONE);
				// Three columns: the label, then the combo spanning two columns; the next row
				// holds an empty spacer followed by the inclusive and exclusive radios.
				GridLayout layout2 = new GridLayout(3, false);
				layout2.marginHeight = 0;
				layout2.marginWidth = 0;
				startComposite.setLayout(layout2);
				startComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
						true, false));

				Label startLabel = toolkit.createLabel(startComposite,
						"Minimum:", SWT.NONE);
				startLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
						false, false));
				PulseToolkit.getDefault().adaptFieldLabel(toolkit, startLabel);

				Combo startVersionCombo = new Combo(startComposite, SWT.SINGLE);
				startVersionCombo.setLayoutData(new GridData(SWT.FILL,
						SWT.CENTER, false, false, 2, 1));
				toolkit.adapt(startVersionCombo);
				// Rejects the whole inserted text if any character lies outside VERSION_CHARS.
				// Typing '3' or pasting '1.2.0' passes, while pasting 'v1.2' is refused entirely,
				// so a qualifier with letters cannot be typed.
				startVersionCombo.addVerifyListener(new VerifyListener() {
					@Override
					public void verifyText(VerifyEvent e) {
						e.doit = true;
						char[] inputChars = e.text.toCharArray();
						for (int i =0;i<inputChars.length; i++) {
							if (VERSION_CHARS.indexOf(inputChars[i])==-1) {
								e.doit = false;
								break;
							}
						}

					}
					
				});
				// Picking a listed version and typing text both apply the range immediately;
				// during a refresh the refreshing flag turns these calls into no-ops.
				startVersionCombo
						.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								updateVersionRange();
							}
						});
				startVersionCombo.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						updateVersionRange();
					}
				});

				// Wraps the raw combo so its items come from the capability's version set. Typed
				// text that matches no item leaves the viewer selection empty, and
				// getVersionFromCombo relies on that to switch to parsing.
				startCombo = new ComboViewer(startVersionCombo);
				startCombo.setContentProvider(new VersionsContentProvider());
				startCombo.setLabelProvider(new VersionsLabelProvider(
						VersionFormatStyle.NO_QUALIFIER));
				startCombo.setSorter(new PulseSorter());

				toolkit.createLabel(startComposite, "", SWT.NONE); // spacing

				startInclusiveRadio = toolkit.createButton(startComposite,
						"inclusive", SWT.RADIO);
				GridData data2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
				startInclusiveRadio.setLayoutData(data2);
				// Only the newly selected radio triggers an update; the radio losing selection
				// also receives an event, but its getSelection is false, so each switch applies
				// the range once.
				startInclusiveRadio.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (startInclusiveRadio.getSelection()) {
							updateVersionRange();
						}
					}
				});

				startExclusiveRadio = toolkit.createButton(startComposite,
						"exclusive", SWT.RADIO);
				GridData data3 = new GridData(SWT.FILL, SWT.CENTER, true, false);
				startExclusiveRadio.setLayoutData(data3);
				startExclusiveRadio.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (startExclusiveRadio.getSelection()) {
							updateVersionRange();
						}
					}
				});
			}

			{
				Composite constraintControls = toolkit.createComposite(
						constrainedParent, SWT.NONE);
				GridLayout layout2 = new GridLayout();
				layout2.marginHeight = 0;
				layout2.marginWidth = 0;
				constraintControls.setLayout(layout2);
				constraintControls.setLayoutData(new GridData(SWT.FILL,
						SWT.FILL, true, false));

				// Checked means a maximum is applied; unchecked means updateVersionRange passes a
				// null maximum marked inclusive.
				constrainEndButton = toolkit.createButton(constraintControls,
						"Constrain maximum version", SWT.CHECK);
				constrainEndButton.setLayoutData(new GridData(SWT.FILL,
						SWT.CENTER, false, false));
				constrainEndButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (constrainEndButton.getSelection()) {
							endStackLayout.topControl = useEndParent;
						} else {
							endStackLayout.topControl = noEndParent;
						}
						endStackComposite.layout();
						updateVersionRange();
					}
				});

				endStackComposite = toolkit.createComposite(
						constraintControls, SWT.NONE);
				GridData data2 = new GridData(SWT.FILL, SWT.FILL, true, true);
				data2.verticalIndent = 2;
				endStackComposite.setLayoutData(data2);
				endStackLayout = new StackLayout();
				endStackLayout.marginHeight = 0;
				endStackLayout.marginWidth = 0;
				endStackComposite.setLayout(endStackLayout);
			}
			// controls to handle no end version specified
			{
				noEndParent = toolkit.createComposite(endStackComposite,
						SWT.NONE);
				GridLayout layout2 = new GridLayout();
				layout2.marginHeight = 0;
				layout2.marginWidth = 0;
				noEndParent.setLayout(layout2);
				GridData data2 = new GridData(SWT.FILL, SWT.FILL, true, true);
				noEndParent.setLayoutData(data2);

				noEndFormText = toolkit.createFormText(noEndParent, false);
				{
					GridData data3 = new GridData(SWT.FILL, SWT.FILL, true,
							false);
					data3.widthHint = 100;
					noEndFormText.setLayoutData(data3);
				}
				PulseToolkit.getDefault().adaptFormText(toolkit,
						noEndFormText);
				noEndFormText.setText(getNoEndExplanation(), true, false);
			}

			// controls to handle end version
			{
				useEndParent = toolkit
						.createComposite(endStackComposite, SWT.NONE);
				GridLayout layout2 = new GridLayout(3, false);
				layout2.marginHeight = 0;
				layout2.marginWidth = 0;
				useEndParent.setLayout(layout2);
				GridData data2 = new GridData(SWT.FILL, SWT.FILL, true, true);
				useEndParent.setLayoutData(data2);

				Label endLabel = toolkit.createLabel(useEndParent, "Maximum:",
						SWT.NONE);
				endLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
						false, false));
				PulseToolkit.getDefault().adaptFieldLabel(toolkit, endLabel);

				Combo endVersionCombo = new Combo(useEndParent, SWT.SINGLE);
				endVersionCombo.setLayoutData(new GridData(SWT.FILL,
						SWT.CENTER, false, false, 2, 1));
				toolkit.adapt(endVersionCombo);
				// Same character filter as the minimum combo.
				endVersionCombo.addVerifyListener(new VerifyListener() {
					@Override
					public void verifyText(VerifyEvent e) {
						e.doit = true;
						char[] inputChars = e.text.toCharArray();
						for (int i =0;i<inputChars.length; i++) {
							if (VERSION_CHARS.indexOf(inputChars[i])==-1) {
								e.doit = false;
								break;
							}
						}

					}
					
				});
				endVersionCombo.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						updateVersionRange();
					}
				});
				endVersionCombo.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						updateVersionRange();
					}
				});

				endCombo = new ComboViewer(endVersionCombo);
				endCombo.setContentProvider(new VersionsContentProvider());
				endCombo.setLabelProvider(new VersionsLabelProvider(
						VersionFormatStyle.NO_QUALIFIER));
				endCombo.setSorter(new PulseSorter());

				toolkit.createLabel(useEndParent, "", SWT.NONE); // spacing

				endInclusiveRadio = toolkit.createButton(useEndParent,
						"inclusive", SWT.RADIO);
				GridData data3 = new GridData(SWT.FILL, SWT.CENTER, true, false);
				endInclusiveRadio.setLayoutData(data3);
				endInclusiveRadio.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (endInclusiveRadio.getSelection()) {
							updateVersionRange();
						}
					}
				});

				endExclusiveRadio = toolkit.createButton(useEndParent,
						"exclusive", SWT.RADIO);
				GridData data4 = new GridData(SWT.FILL, SWT.CENTER, true, false);
				endExclusiveRadio.setLayoutData(data4);
				endExclusiveRadio.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (endExclusiveRadio.getSelection()) {
							updateVersionRange();
						}
					}
				});
			}
		}

		// Starts with an open version and no maximum; refreshRangeInformation overrides both from
		// the capability's stored range.
		stackLayout.topControl = emptyParent;
		endStackLayout.topControl = noEndParent;

	}

	/**
	 * Only required-capability requirements are reported as interesting; any other requirement
	 * type returns false.
	 */
	@Override
	protected boolean isInterestingRequirement(LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		return (requirement instanceof ClientBlueprintRequiredCapability);
	}

	/**
	 * Reloads every control from the selected capability. If the selection is not a
	 * LazyBlueprintRequiredCapability, nothing is changed and currentCapability keeps its previous
	 * value.
	 */
	@Override
	protected void refresh(LazyBlueprint blueprint,
			BlueprintAwareSectionPart.RefreshTrigger trigger,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		// While refreshing is true, updateVersionRange returns at once, so the modify and
		// selection events raised by the setText, setInput and setSelection calls below do not
		// write a half-loaded state back into the capability. The finally block clears the flag
		// even if a step throws.
		refreshing = true;
		try {
			Object currentSelection = getCurrentSelection();
			if (currentSelection instanceof LazyBlueprintRequiredCapability) {
				currentCapability = (LazyBlueprintRequiredCapability) currentSelection;
				final SizzleSection section = getSection();
				section.setText(ensureNotNull(currentCapability.getTitle()));
				section.setInfoMessage(getSectionInfoMessage(currentCapability));

				idLabel.setText(ensureNotNull(currentCapability.getName()));

				latestVersionLabel
						.setText(currentCapability
								.getLatestVersion(VersionFormatStyle.WITH_QUALIFIER));
				installedVersionLabel
						.setText(currentCapability
								.getInstalledVersion(VersionFormatStyle.WITH_QUALIFIER));

				emptyVersionFormText.setText(
						getEmptyVersionExplanation(currentCapability), true,
						false);
				// Inputs are set before refreshRangeInformation so the combos already hold the
				// version list when it tries to select the stored minimum and maximum.
				versionsViewer.setInput(currentCapability);

				constrainedVersionFormText.setText(
						getConstrainedVersionExplanation(currentCapability),
						true, false);
				startCombo.setInput(currentCapability);
				endCombo.setInput(currentCapability);

				refreshRangeInformation();

				// Deep layout, because label and form text lengths change with each capability.
				section.childrenUpdated();
				section.layout(true, true);
			}
		} finally {
			refreshing = false;
		}
	}

	/**
	 * Mirrors the capability's stored range into the radios, combos and stacks without writing to
	 * the capability; both callers set refreshing first, so the events this raises are ignored. A
	 * null range is handled the same way as the empty range.
	 */
	private void refreshRangeInformation() {
		if (currentCapability == null) {
			return;
		}

		VersionRange omniRange = currentCapability.getOmniRange();
		// A stored range of [1.0.0, 2.0.0) takes this branch: it selects the constrained panel and
		// then fills the start and end controls. VersionRange.emptyRange or null takes the else
		// branch.
		if (omniRange != null && !VersionRange.emptyRange.equals(omniRange)) {
			// range specified
			stackLayout.topControl = constrainedParent;
			constrainedVersionRadio.setSelection(true);
			emptyVersionRadio.setSelection(false);

			SortedSet allVersions = currentCapability.getAllVersions();
			// Without a version list nothing can be matched or preselected, so the combos stay as
			// they were; versionCalculated calls this method again once versions arrive.
			if (allVersions == null || allVersions.isEmpty()) {
				return;
			}

			// set the start minimum based on the loaded range
			Version oldLow = omniRange.getMinimum();
			// A minimum found in the list is selected as an item. Otherwise it is written as text
			// without a qualifier, which leaves the viewer selection empty, so getVersionFromCombo
			// will parse it later.
			if (allVersions.contains(oldLow)) {
				startCombo.setSelection(new StructuredSelection(oldLow));
			} else {
				String textVersionLow = VersionFormat.format(oldLow,
						VersionFormatStyle.NO_QUALIFIER, "");
				startCombo.getCombo().setText(textVersionLow);
			}
			// set the inclusive state
			if (omniRange.getIncludeMinimum()) {
				startInclusiveRadio.setSelection(true);
				startExclusiveRadio.setSelection(false);
			} else {
				startExclusiveRadio.setSelection(true);
				startInclusiveRadio.setSelection(false);
			}

			// set the end maximum based on the loaded range
			Version oldHigh = omniRange.getMaximum();
			// An upper bound equal to the empty range's maximum counts as no maximum. The check
			// box is cleared and the end radios reset to inclusive, the same defaults used for the
			// empty range.
			if (getOSGiMaxVersion().equals(oldHigh)) {
				constrainEndButton.setSelection(false);
				endStackLayout.topControl = noEndParent;
				endInclusiveRadio.setSelection(true);
				endExclusiveRadio.setSelection(false);
			} else {
				constrainEndButton.setSelection(true);
				endStackLayout.topControl = useEndParent;

				// Same choice between selecting an item and writing text as for the minimum.
				if (allVersions.contains(oldHigh)) {
					endCombo.setSelection(new StructuredSelection(oldHigh));
				} else {
					String textVersionHigh = VersionFormat.format(oldHigh,
							VersionFormatStyle.NO_QUALIFIER, "");
					endCombo.getCombo().setText(textVersionHigh);
				}

				// set the inclusive state
				if (omniRange.getIncludeMaximum()) {
					endInclusiveRadio.setSelection(true);
					endExclusiveRadio.setSelection(false);
				} else {
					endExclusiveRadio.setSelection(true);
					endInclusiveRadio.setSelection(false);
				}
			}
		} else {
			// empty range
			stackLayout.topControl = emptyParent;
			// In the empty-range case the constrained controls are still prepared: end constraint
			// off, both ends inclusive, minimum preselected. Switching to "Constrain version" then
			// shows a usable range straight away.
			endStackLayout.topControl = noEndParent;
			emptyVersionRadio.setSelection(true);
			constrainedVersionRadio.setSelection(false);

			constrainEndButton.setSelection(false);
			startInclusiveRadio.setSelection(true);
			startExclusiveRadio.setSelection(false);
			endInclusiveRadio.setSelection(true);
			endExclusiveRadio.setSelection(false);

			// Preselects the lowest listed version as the minimum, so the constrained panel starts
			// with a usable value.
			initializeStartSelection();
		}
	}
	
	/**
	 * Upper bound of the p2 empty range, used here as the marker for an open-ended range.
	 */
	private Version getOSGiMaxVersion() {
		return VersionRange.emptyRange.getMaximum();
	}

	/**
	 * Called when the user changes a version number to apply the new version
	 * range to the current capability.
	 */
	protected void updateVersionRange() {
		// Programmatic control updates made during a refresh must not be written back.
		if (refreshing) {
			return;
		}
		if (currentCapability == null) {
			return;
		}

		// Cleared on each call so that an earlier failure does not block this attempt.
		errorCreatingVersion = false;

		VersionRange versionRange = null;
		// For an open version the empty range is written and the combos are never read, so invalid
		// text left in them raises no error.
		if (emptyVersionRadio.getSelection()) {
			versionRange = VersionRange.emptyRange;
		} else {
			Version lowVersion = getVersionFromCombo(startCombo);
			boolean isLowInclusive = startInclusiveRadio.getSelection();

			// Checked after each combo is read, so a bad minimum stops the call before the maximum
			// is parsed, and the error message set by getVersionFromCombo stays visible.
			if (errorCreatingVersion) {
				// error creating versions, don't apply to the capability
				return;
			}

			// Without a maximum, highVersion stays null and the end is inclusive, whatever the
			// hidden end controls hold. For example, a minimum typed as '1.2', inclusive, with the
			// box unchecked, gives new VersionRange(parsed 1.2, true, null, true).
			Version highVersion = null;
			boolean isHighInclusive = true;
			if (constrainEndButton.getSelection()) {
				highVersion = getVersionFromCombo(endCombo);
				isHighInclusive = endInclusiveRadio.getSelection();
			}

			if (errorCreatingVersion) {
				// error creating versions, don't apply to the capability
				return;
			}

			// The constructor can still reject a pair of individually valid versions; that case is
			// reported as an illegal range rather than an illegal version.
			try {
				versionRange = new VersionRange(lowVersion, isLowInclusive,
						highVersion, isHighInclusive);
			} catch (IllegalArgumentException e) {
				getSection().setErrorMessage("Illegal version range");
				errorCreatingVersion = true;
			}

			// error creating final version range
			if (errorCreatingVersion) {
				return;
			}
		}

		// Reached only when there is no error, so any earlier error message is cleared here.
		if (!errorCreatingVersion) {
			getSection().setErrorMessage(null);
		}

		// The model write is bracketed by the inherited beginUpdate and endUpdate calls.
		beginUpdate();
		currentCapability.setOmniRange(versionRange);
		endUpdate();
	}

	/**
	 * Retrieves the version from a version start or end dropdown.
	 */
	private Version getVersionFromCombo(ComboViewer versionCombo) {
		// Works for either combo despite the variable name. Returns the selected item if there is
		// one, or else the parsed text. On a parse failure it returns null, sets
		// errorCreatingVersion and shows an error, so callers must check the flag before using the
		// result.
		Version low = null;
		IStructuredSelection comboSelection = (IStructuredSelection) versionCombo
				.getSelection();
		if (comboSelection.isEmpty()) {
			// nothing currently selected so maybe this is free text
			String textVersionLow = versionCombo.getCombo().getText();
			try {
				// The verify listener limits input to digits and dots, but text made only of those
				// characters can still be malformed, and it is rejected here.
				low = Version.parseVersion(textVersionLow);
			} catch (IllegalArgumentException e) {
				// illegal version created
				getSection().setErrorMessage("Illegal version entered");
				errorCreatingVersion = true;
			}
		} else {
			low = (Version) comboSelection.getFirstElement();
		}
		return low;
	}

	/**
	 * Sets the initial default selection for the start version
	 */
	protected void initializeStartSelection() {
		// Needs a non-null currentCapability; the call in refreshRangeInformation comes after its
		// null check. first() is the lowest element under the set's ordering; with no versions
		// nothing is selected and the combo keeps its contents.
		SortedSet allVersions = currentCapability.getAllVersions();
		Object initialSelection = null;
		if (allVersions != null && !allVersions.isEmpty()) {
			initialSelection = allVersions.first();
		}
		if (initialSelection != null) {
			StructuredSelection newSelection = new StructuredSelection(
					initialSelection);
			// The true argument asks the viewer to reveal the selected item.
			startCombo.setSelection(newSelection, true);
		}
	}

	/**
	 * Provides an explanation regarding the configuration for the versions in
	 * the PULSE component when no maximum version is constrained
	 */
	private String getNoEndExplanation() {
		// FormText parses the returned markup because setText is called with parseTags true.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<form><p>");
		buffer.append("Pulse will use the latest version that is greater ");
		buffer.append("than the minimum and will satisfy all the requirements ");
		buffer.append("for this profile");
		buffer.append("</p></form>");
		return buffer.toString();
	}

	/**
	 * Provides an explanation regarding the configuration for the versions in
	 * the PULSE component when the version is constrained.
	 */
	private String getConstrainedVersionExplanation(
			LazyBlueprintRequiredCapability capability) {
		// Placeholder used while createContents runs, before any capability exists.
		if (capability == null) {
			return "<form>This will change</form>";
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("<form><p>How to constrain the version for ");
		// The title is escaped each time it is embedded, because it lands inside parsed markup.
		buffer.append(scrubSoftwareTitle(capability));
		buffer.append("</p>");
		buffer.append("<li>Set the minimum version required for ");
		buffer.append(scrubSoftwareTitle(capability));
		buffer.append(".  Setting whether the version should be included or not</li>");
		buffer.append("<li>Optionally set the maxmimum version the same way</li>");
		buffer.append("<p>Both version drop downs support free version entry using ");
		buffer.append("the X.Y.Z format.</p>");
		buffer.append("<li>X is the Major version, ");
		buffer.append("Y is the Minor version. ");
		buffer.append("Z is the Micro version</li>");
		buffer.append("</form>");
		return buffer.toString();
	}

	/**
	 * Provides an explanation regarding the configuration for the versions in
	 * the PULSE component when an unconstrained version is used
	 */
	private String getEmptyVersionExplanation(
			LazyBlueprintRequiredCapability capability) {
		if (capability == null) {
			return "<form>This will change</form>";
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("<form><p>");
		buffer.append(scrubSoftwareTitle(capability));
		buffer.append(" is not currently constrained</p><p>");
		buffer.append("Pulse will use the latest version of ");
		buffer.append(scrubSoftwareTitle(capability));
		buffer.append(" that will satisfy all the requirements for this profile.  This ");
		buffer.append("can be influenced by requirements from other software.  Pulse ");
		buffer.append("will use one of the versions listed below.");
		buffer.append("</p></form>");
		return buffer.toString();
	}

	/**
	 * Generates information about this particular section
	 */
	private String getSectionInfoMessage(
			LazyBlueprintRequiredCapability capability) {
		// Same null placeholder as the other explanation builders, used by createContents.
		if (capability == null) {
			return "<form>This will change</form>";
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("<form><p><b>About ");
		buffer.append(scrubSoftwareTitle(capability));
		buffer.append("</b></p><p>");

		buffer.append("This shows the details of an update site added to this profile.  ");
		buffer.append("Here you can:</p>");
		buffer.append("<li>View the feature ID</li>");
		buffer.append("<li>View the latest and installed versions of this software</li>");
		buffer.append("<p>If you have the proper permissions, you can constrain the version ");
		buffer.append("of this software used by the profile.</p>");
		buffer.append("</form>");
		return buffer.toString();
	}

	/**
	 * Generates information about the version viewer
	 */
	private String getVersionsViewerInfoMessage() {
		// Independent of the capability, so it is built once in createContents.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<form><p><b>About Versions Found</b></p><p>");
		buffer
				.append("These are the versions found when checking the update site.  One of these will ");
		buffer.append("be used by Pulse when this is installed.");
		buffer.append("</p></form>");
		return buffer.toString();
	}

	/**
	 * Returns the title of the software with the character '&' escaped
	 */
	private String scrubSoftwareTitle(
			LazyBlueprintRequiredCapability capability) {
		// FormText parses its text as markup, so a bare '&' in a title would break the form. For
		// example, "R&D Tools" becomes "R&amp;D Tools". Other markup characters are passed through
		// unchanged.
		return ensureNotNull(capability.getTitle()).replace("&", "&amp;");
	}

	/**
	 * Removes the registrations made in the constructor before the base class disposes the
	 * widgets.
	 */
	@Override
	public void dispose() {
		IULazyLoader.getDefault().removeListener(this);
		SoftwareVersionLazyLoader.getDefault().removeListener(this);
		AllCapabilityVersionsLazyLoader.getDefault().removeListener(this);
		super.dispose();
	}

	/*
	 * IIULazyLoaderListener methods
	 */

	@Override
	public void iuLoaded() {
		// The update is posted to the section's display with asyncExec so that widget access
		// happens on the UI thread. Disposed sections and a part with no selection are skipped.
		// Only the title-based texts are rebuilt, because loading the unit can change the title
		// that scrubSoftwareTitle embeds; currentCapability is read when the runnable runs, so it
		// reflects the selection at that moment.
		final SizzleSection section = getSection();
		if (section != null && !section.isDisposed()
				&& currentCapability != null) {
			section.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					section.setText(ensureNotNull(currentCapability.getTitle()));
					section
							.setInfoMessage(getSectionInfoMessage(currentCapability));
					emptyVersionFormText.setText(
							getEmptyVersionExplanation(currentCapability),
							true, false);
					constrainedVersionFormText.setText(
							getConstrainedVersionExplanation(currentCapability),
							true, false);
					section.childrenUpdated();
					section.layout(true);
				}
			});
		}
	}

	/*
	 * IVersionLazyLoaderListener methods
	 */

	@Override
	public void versionCalculated() {
		// Stops once the versions composite is disposed, since getDisplay on a disposed widget
		// throws.
		if (titledComposite.getContent().isDisposed()) {
			return;
		}

		titledComposite.getContent().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// Refreshing the combos and reapplying the stored range change their selection and
				// text; the flag keeps those events from calling updateVersionRange.
				refreshing = true;
				try {
					startCombo.refresh();
					endCombo.refresh();
					titledComposite.refresh();

					getSection().childrenUpdated();
					getSection().layout(true);
					titledComposite.layoutChildren();

					// Now that the version list may be filled, the stored minimum and maximum can
					// be matched to list items, a step the earlier call may have skipped.
					refreshRangeInformation();
				} finally {
					refreshing = false;
				}

			}
		});
	}

	/**
	 * Describes the single Version column of versionsViewer; any other index gets an empty name
	 * and SWT.NONE.
	 */
	private static class VersionsColumnProvider implements IColumnProvider {
		public VersionsColumnProvider() {
		}

		@Override
		public String getColumnName(int columnIndex) {
			if (columnIndex == 0) {
				return "Version";
			}
			return "";
		}

		@Override
		public int getColumnStyle(int columnIndex) {
			if (columnIndex == 0) {
				return SWT.LEFT;
			}
			return SWT.NONE;
		}

		@Override
		public int getNumberOfColumns() {
			return 1;
		}
	}

	/**
	 * Supplies a capability's versions in set order, or an empty array for a null set or any other
	 * kind of input; the viewers' PulseSorter decides the displayed order. One instance serves
	 * each viewer and keeps no state, so inputChanged and dispose do nothing.
	 */
	private static class VersionsContentProvider implements
			IStructuredContentProvider {
		public VersionsContentProvider() {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof LazyBlueprintRequiredCapability) {
				SortedSet allVersions = ((LazyBlueprintRequiredCapability) inputElement)
						.getAllVersions();
				if (allVersions == null) {
					return new Object[0];
				}
				return allVersions.toArray();
			}
			return new Object[0];
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 * Serves both the table and the combos: getText and getImage forward to column 0, so a
	 * ComboViewer and the table render a version the same way and differ only in style. It returns
	 * no images and ignores listeners, since its labels never change.
	 */
	private class VersionsLabelProvider implements ILabelProvider,
			ITableLabelProvider {

		private final VersionFormatStyle style;

		public VersionsLabelProvider(VersionFormatStyle style) {
			this.style = style;
		}

		@Override
		public Image getImage(Object element) {
			return getColumnImage(element, 0);
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getText(Object element) {
			return getColumnText(element, 0);
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof Version) {
				// The table uses WITH_QUALIFIER and the combos NO_QUALIFIER, so the same Version
				// shows more detail in the table than in the pickers.
				return VersionFormat.format((Version) element, style, "...");
			}
			// Non-version elements show blank.
			return "";
		}

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}

	}

}
