/*
 * Builds the form section of the add-update-site dialog: a name field, a URL field, links that
 * fill the URL from a local folder or archive, and tree viewers of recently used sites and, when
 * configured, an update-site library. The constructor first collects the names and normalized URLs
 * of the blueprint's personal-scope update sites, and the validators reject input that matches
 * them. Every text change goes through the dialog's validate, which calls validateAlias and
 * validateURI here and sets the OK button. Viewer selections and browse links only write into the
 * text fields, so they reach validation through the same modify listeners.
 */
package com.privavik.pulse.client.common.collab.ui.dialogs;

import com.privavik.pulse.client.common.collab.ui.updatesitelibrary.NamedUpdateSite;
import com.privavik.pulse.client.common.collab.ui.updatesitelibrary.UpdateSiteLibraryContentProvider;
import com.privavik.pulse.client.common.collab.ui.updatesitelibrary.UpdateSiteLibraryFolder;
import com.privavik.pulse.client.common.collab.ui.updatesitelibrary.UpdateSiteLibraryLabelProvider;
import com.privavik.pulse.client.common.collab.ui.updatesitelibrary.UpdateSitesComparator;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTreeViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.launcher.model.UpdateSiteReference;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class NewUpdateSiteSectionPart extends SizzleSectionPart {

	protected Text updateSiteAlias;
	ControlDecoration aliasDecoration;

	protected Text updateSiteURI;
	ControlDecoration uriDecoration;

	/**
	 * Aliases of existing personal update sites, matched exactly and case-sensitively against the
	 * trimmed typed name.
	 */
	private Set<String> currentNames;

	/**
	 * Existing site URLs, each passed through PulseURIUtil.normalize so isUniqueURL compares like
	 * with like.
	 */
	private Set<String> currentURIs;

	private final NewUpdateSiteDialog dialog;

	@SuppressWarnings("unchecked")
	public NewUpdateSiteSectionPart(NewUpdateSiteDialog dialog,
			Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);
		this.dialog = dialog;
		currentNames = new HashSet<String>();
		currentURIs = new HashSet<String>();

		// Only PERSONAL-scope requirements that are ClientBlueprintUpdateSite instances feed the
		// duplicate sets; other requirement types are skipped.
		SortedSet<ClientBlueprintRequirement> personalRequirements = dialog
				.getBlueprint().getRequirementsByScope(
						ClientBlueprintRequirementScope.PERSONAL);
		for (ClientBlueprintRequirement rq : personalRequirements) {
			if (rq instanceof ClientBlueprintUpdateSite) {
				ClientBlueprintUpdateSite upd = ((ClientBlueprintUpdateSite) rq);
				currentNames.add(upd.getAlias());
				// Stored URIs become unencoded strings before normalizing, matching the string
				// form that isUniqueURL normalizes from the text field.
				String uriStr = PulseURIUtil
						.normalize(URIUtil.toUnencodedString(upd.getUpdateSiteURI()));
				currentURIs.add(uriStr);
			}
		}

		createControls(toolkit);
	}

	private void createControls(FormToolkit formToolkit) {
		SizzleSection section = getSection();
		section.setText("Add Update Site");
		section.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Composite body = formToolkit.createComposite(getContentsParent());
		section.setClient(body);

		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginRight = 4;
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 4;
		// On macOS rows sit closer, with 2 pixels of vertical spacing instead of 4.
		if ("macosx".equals(Platform.getOS())) {
			layout.verticalSpacing = 2;
		}
		body.setLayout(layout);

		Label text = formToolkit
				.createLabel(
						body,
						"Specify the URL to the update site you would like to add.  For traditional update sites, this will be a URL to a location that contains a site.xml file.  The name of the update site is a name you can choose for your own tracking purposes.",
						SWT.WRAP);

		// The help text spans both columns, and the 350-pixel width hint gives the wrapping label
		// a width to wrap against.
		GridData textGd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		textGd.widthHint = 350;
		text.setLayoutData(textGd);

		Label label = formToolkit.createLabel(body, "Name:", SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.verticalIndent = 8;
		label.setLayoutData(gd);

		updateSiteAlias = formToolkit.createText(body, "", SWT.BORDER);

		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.verticalIndent = 8;
		gridData.widthHint = 250;
		gridData.horizontalIndent = 10;
		updateSiteAlias.setLayoutData(gridData);
		// Each keystroke revalidates both fields through the dialog, not only this one.
		updateSiteAlias.addModifyListener(new ValidationModifyListener());
		// Error icon and tooltip for the name sit at the field's top-left and are shown or hidden
		// by validateAlias.
		aliasDecoration = new ControlDecoration(updateSiteAlias, SWT.LEFT
				| SWT.TOP);

		label = formToolkit.createLabel(body, "URL:", SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		updateSiteURI = formToolkit.createText(body, "", SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 250;
		gridData.horizontalIndent = 10;
		updateSiteURI.setLayoutData(gridData);
		updateSiteURI.addModifyListener(new ValidationModifyListener());
		uriDecoration = new ControlDecoration(updateSiteURI, SWT.LEFT
				| SWT.TOP);

		Composite linksComposite = formToolkit.createComposite(body, SWT.NONE);
		linksComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				false, 2, 1));
		GridLayout linksLayout = new GridLayout(3, false);
		linksLayout.marginWidth = 0;
		linksLayout.marginHeight = 0;
		
		linksComposite.setLayout(linksLayout);
		
        Hyperlink localFolderLink = formToolkit.createHyperlink(linksComposite, "Add from Local Folder", SWT.NONE);
        localFolderLink.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        localFolderLink.setUnderlined(true);
        localFolderLink.addHyperlinkListener(new LocalDirectoryUpdateSiteSelectionHyperlinkListener());
        
        Label pipeLabel = formToolkit.createLabel(linksComposite, "|", SWT.NONE);
        pipeLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		
        Hyperlink localZipFileLink = formToolkit.createHyperlink(linksComposite, "Add from Archive File", SWT.NONE);
        localZipFileLink.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        localZipFileLink.setUnderlined(true);
        localZipFileLink.addHyperlinkListener(new LocalArchiveUpdateSiteSelectionListener());
        
        TitledViewersScrolledComposite viewerComposite = new TitledViewersScrolledComposite(body, formToolkit);
		GridData viewerCompositeGd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		viewerCompositeGd.verticalIndent = 12;
		viewerCompositeGd.heightHint = 200;
		viewerComposite.setLayoutData(viewerCompositeGd);

		TitledTreeViewer recentViewer = new TitledTreeViewer((Composite)viewerComposite.getContent(), formToolkit, false);
		viewerComposite.addTitledSection(recentViewer);
		
		GridData recentViewerGd = new GridData(SWT.FILL, SWT.FILL, true, true);
		recentViewer.getControl().setLayoutData(recentViewerGd);
		
		recentViewer.setTitle("Recently Used Update Sites");
		recentViewer.setContentProvider(new RecentSitesContentProvider());
		recentViewer.setLabelProvider(new RecentSitesLabelProvider(dialog.getBlueprint()));
		recentViewer.setComparator(new UpdateSitesComparator(UpdateSiteLibraryContentProvider.PROCESSING_ELEMENT));
		recentViewer.addSelectionChangedListener(new RecentSitesSelectionListener());
		// A double-click follows the selection that has already copied the entry into the fields,
		// then validates and accepts.
		recentViewer.addDoubleClickListener(new OkPressedDoubleClickListener(dialog));
		recentViewer.setInput(dialog.getBlueprint());

		// The library viewer is added only when the libraries property lists at least one
		// parseable URI; both viewers then start collapsed.
		if (areUpdateSiteLibrariesAreEnabled()) {
			
			TitledTreeViewer viewer2 = new TitledTreeViewer((Composite)viewerComposite.getContent(), formToolkit, false);
			viewerComposite.addTitledSection(viewer2);
			
			viewer2.setTitle("Update Site Library");
			GridData viewer2Gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			viewer2.getControl().setLayoutData(viewer2Gd);
			
			viewer2.setLabelProvider(new UpdateSiteLibraryLabelProvider(dialog.getBlueprint().getPropertyScope()));
			viewer2.setContentProvider(new UpdateSiteLibraryContentProvider(false));
			viewer2.addSelectionChangedListener(new UpdateSiteLibrarySelectionListener());
			viewer2.setComparator(new UpdateSitesComparator(UpdateSiteLibraryContentProvider.PROCESSING_ELEMENT));
			viewer2.addDoubleClickListener(new OkPressedDoubleClickListener(dialog));
			viewer2.setInput(dialog.getBlueprint().getPropertyScope());
			
			recentViewer.setExpanded(false);
			viewer2.setExpanded(false);
		}
	}

	/**
	 * Reads a whitespace-separated list of URIs from the blueprint's property scope and returns
	 * true when at least one entry parses as a java.net.URI. A missing property gives false;
	 * entries that fail to parse are logged as warnings and skipped, so a list made only of
	 * malformed entries also gives false.
	 */
	public boolean areUpdateSiteLibrariesAreEnabled() {
		String updateSiteRepositoriesStr = PropertyServices.getProperty(
				"com.privavik.pulse.explorer.update.site.libraries", dialog.getBlueprint().getPropertyScope()
				, null);
		if (updateSiteRepositoriesStr == null) {
			return false;
		} else {

			String[] uriStrings = updateSiteRepositoriesStr.split("\\s");
			List<URI> result = new ArrayList<URI>();
			for (String uriString : uriStrings) {
				try {
					result.add(new URI(uriString));
				} catch (URISyntaxException e) {
					Logger.getLogger(getClass().getName()).log(
							Level.WARNING,
							"Malformed update site library URI: " + uriString,
							e);
				}
			}
			return !result.isEmpty();
		}
	}

	/**
	 * Updates both decorations without touching the OK button; the dialog's validate combines the
	 * results.
	 */
	public void validate() {
		validateAlias();
		validateURI();
	}

	/**
	 * Checks run in order and the first failure wins: empty, then longer than 255 characters, then
	 * already used. For example, a 300-character name shows "You have entered 300 characters."
	 * even if it is also a duplicate. A passing name hides the decoration and clears its text.
	 */
	protected boolean validateAlias() {
		boolean valid = true;
		String name = updateSiteAlias.getText().trim();

		if (name == null || name.length() < 1) {
			aliasDecoration.setDescriptionText("Name is required");
			Image image = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage();
			aliasDecoration.setImage(image);
			aliasDecoration.show();
			valid = false;
		} else if (name.length() > 255) {
			aliasDecoration
					.setDescriptionText("Name cannot be longer than 255 characters.  You have entered "
							+ name.length() + " characters.");
			Image image = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage();
			aliasDecoration.setImage(image);
			aliasDecoration.show();
			valid = false;
		} else if (currentNames.contains(name)) {
			aliasDecoration.setDescriptionText("You already have a site with this name.");
			Image image = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage();
			aliasDecoration.setImage(image);
			aliasDecoration.show();
			valid = false;
		} else {
			aliasDecoration.setDescriptionText(null);
			aliasDecoration.hide();
		}
		return valid;
	}

	/**
	 * Same first-failure order as validateAlias, with a syntax check between the length and
	 * duplicate checks, so a malformed URL is never compared against existing sites.
	 */
	protected boolean validateURI() {
		boolean valid = true;

		String uri = updateSiteURI.getText().trim();
		if (uri == null || uri.length() < 1) {
			uriDecoration.setDescriptionText("URL is required");
			Image image = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage();
			uriDecoration.setImage(image);
			uriDecoration.show();
			valid = false;
		} else if (uri.length() > 255) {
			uriDecoration
					.setDescriptionText("URL cannot be longer than 255 characters.  You have entered "
							+ uri.length() + " characters.");
			Image image = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage();
			uriDecoration.setImage(image);
			uriDecoration.show();
			valid = false;
		} else if (isValidURL(uri) == false) {
			uriDecoration.setDescriptionText("URL is not valid");
			Image image = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage();
			uriDecoration.setImage(image);
			uriDecoration.show();
			valid = false;
		} else if (isUniqueURL(uri) == false) {
			uriDecoration.setDescriptionText("You already have a site with this URL.");
			Image image = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage();
			uriDecoration.setImage(image);
			uriDecoration.show();
			valid = false;
		} else {
			uriDecoration.setDescriptionText(null);
			uriDecoration.hide();
		}

		return valid;
	}

	/**
	 * Decodes escapes first, then builds a java.net.URL. Any exception counts as invalid, such as
	 * a NumberFormatException from a non-hex pair after % or a MalformedURLException for an
	 * unknown protocol.
	 */
	private boolean isValidURL(String url) {
		try {
			new URL(decode(url));
		} catch (Exception exception) {
			return false;
		}
		return true;
	}

	/**
	 * Turns the decoded bytes back into text as UTF-8, so a two-byte escape such as %C3%A9 becomes
	 * one character.
	 */
	public String decode(String url) throws UnsupportedEncodingException {
		return new String(urlDecode(url), "UTF8");
	}

	// Decodes %XX escapes and '+' into raw bytes; other characters are written as single bytes
	private byte[] urlDecode(String url) {
		int len = url.length();
		ByteArrayOutputStream bout = new ByteArrayOutputStream(len);
		int i = 0;
		while (i < len) {
			char c = url.charAt(i);
			// Example: "a%20b+c" writes a, then byte 0x20 from %20 with i jumping by three, then
			// b, then a space for +, then c, giving "a b c".
			switch (c) {
			case '+':
				bout.write(' ');
				i++;
				break;
			case '%':
				// A % with fewer than two characters after it writes nothing, but i still advances
				// by three, which ends the loop.
				if (len >= i + 3) {
					bout.write(Integer.parseInt(url.substring(i + 1,
							i + 3), 16));
				}
				i += 3;
				break;
			default:
				bout.write(url.charAt(i++));
				break;
			}
		}
		return bout.toByteArray();
	}

	/**
	 * Normalizes the typed text the same way as the stored URIs and returns true when no existing
	 * site has that normalized form.
	 */
	private boolean isUniqueURL(String uri) {
		String uriStr = PulseURIUtil.normalize(uri);
		return currentURIs.contains(uriStr) == false;
	}

	/**
	 * Returns the untrimmed text; okPressed trims it before storing.
	 */
	public String getUpdateSiteAlias() {
		return updateSiteAlias.getText();
	}

	public String getUpdateSiteURI() {
		return updateSiteURI.getText();
	}

	/**
	 * Shared by both text fields so any edit revalidates the whole dialog and refreshes the OK
	 * button.
	 */
	private final class ValidationModifyListener implements ModifyListener {

		public void modifyText(ModifyEvent e) {
			dialog.validate();
		}
	}

	/**
	 * Copies the first selected recently used entry into both fields; the setText calls fire the
	 * modify listeners, so the dialog revalidates at once. Selected elements that are not
	 * UpdateSiteReference are ignored.
	 */
	public class RecentSitesSelectionListener implements
			ISelectionChangedListener {

		public void selectionChanged(SelectionChangedEvent event) {
			ISelection selection = event.getSelection();
			if (selection instanceof IStructuredSelection) {
				IStructuredSelection structuredSelection = (IStructuredSelection) selection;
				Object firstElement = structuredSelection.getFirstElement();
				if (firstElement instanceof UpdateSiteReference) {
					UpdateSiteReference usr = (UpdateSiteReference) firstElement;
					updateSiteAlias.setText(usr.getName());
					updateSiteURI.setText(usr.getURI().toString());
				}
			}
		}

	}

	/**
	 * For a library folder, fills the fields from its update site, or clears both when the folder
	 * has none, which puts both fields into the required error state. Other selected elements
	 * leave the fields unchanged.
	 */
	public class UpdateSiteLibrarySelectionListener implements
			ISelectionChangedListener {

		public void selectionChanged(SelectionChangedEvent event) {
			ISelection selection = event.getSelection();
			if (selection instanceof IStructuredSelection) {
				IStructuredSelection structuredSelection = (IStructuredSelection) selection;
				Object firstElement = structuredSelection.getFirstElement();
				if (firstElement instanceof UpdateSiteLibraryFolder) {
					NamedUpdateSite updateSite = ((UpdateSiteLibraryFolder) firstElement)
							.getUpdateSite();
					if (updateSite == null) {
						updateSiteAlias.setText("");
						updateSiteURI.setText("");
					} else {
						updateSiteAlias.setText(updateSite.getName());
						updateSiteURI.setText(updateSite.getURI().toString());
					}
				}
			}
		}

	}

	/**
	 * Fills only the URL, so the name must still be typed; a cancelled chooser returns null and
	 * changes nothing.
	 */
	private final class LocalDirectoryUpdateSiteSelectionHyperlinkListener
			extends HyperlinkAdapter {
		public void linkActivated(HyperlinkEvent e) {
			// The local variable shadows the outer dialog field, hence the qualified
			// NewUpdateSiteSectionPart.this.dialog to get the shell.
			DirectoryDialog dialog = new DirectoryDialog(
					NewUpdateSiteSectionPart.this.dialog.getShell());
			dialog.setText("Browse to Local Site");
			dialog.setMessage("Select the local update site:");
			String selectedDir = dialog.open();
			if (selectedDir != null) {
				File dirFile = new File(selectedDir);
				String uriStr = URIUtil.toUnencodedString(dirFile.toURI());
				updateSiteURI.setText(uriStr);
			}
		}
	}

	private final class LocalArchiveUpdateSiteSelectionListener extends
			HyperlinkAdapter {
		@Override
		public void linkActivated(HyperlinkEvent e) {
			FileDialog dialog = new FileDialog(
					NewUpdateSiteSectionPart.this.dialog.getShell(), SWT.OPEN
							| SWT.APPLICATION_MODAL);
			// The chooser is filtered to .zip and .jar files only on Windows; elsewhere any file
			// can be picked.
			if ("win32".equals(Platform.getOS()))
				dialog.setFilterExtensions(new String[] { "*.zip", "*.jar" });
			dialog.setText("Browse to Archived Site");
			String selected = dialog.open();
			if (selected != null) {
				String uriStr = URIUtil.toUnencodedString(new File(selected).toURI());
				// Wraps the file URI as "jar:" + file URI + "!/", so the URL points at the root
				// inside the chosen archive.
				updateSiteURI.setText("jar:" + uriStr + "!/");
			}
		}
	}
	
}
