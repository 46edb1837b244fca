/*
 * Shows the optional capabilities of one catalog software entry as a checklist, so the user can
 * add related software. Each row is labelled by resolving its capability to an installable unit,
 * or to a lazy-loader placeholder, and the labels are refreshed when the loader reports loaded
 * units. OK is enabled only while at least one row is checked, and Skip cancels. The checked rows
 * are captured on OK for getCheckedSoftware. The label provider registers the dialog as a loader
 * listener, and close removes it.
 */
package com.privavik.pulse.client.common.collab.ui.dialogs;

import com.privavik.pulse.client.contrib.ui.provisional.software.CollabP2Tools;
import com.privavik.pulse.client.contrib.ui.provisional.software.IIULazyLoaderListener;
import com.privavik.pulse.client.contrib.ui.provisional.software.IULazyLoader;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.PulseSorter;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SelectOptionalSoftwareDialog extends TitleAreaDialog implements IIULazyLoaderListener {
    
    private ClientCatalogSoftware software;
    protected CheckboxTableViewer viewer;
    private Object[] checkedSoftware;
    
    public SelectOptionalSoftwareDialog(Shell parentShell, ClientCatalogSoftware software) {
	super(parentShell);
	// Adds close, maximize, minimize and resize decorations to the default dialog style.
	setShellStyle( getShellStyle() | SWT.CLOSE | SWT.MAX | SWT.RESIZE | SWT.MIN | SWT.TITLE );
	this.software = software;
    }

    protected void configureShell(Shell newShell) {
	super.configureShell(newShell);
	newShell.setText( "Select Related Software" );
    }
    
    protected void createButtonsForButtonBar(Composite parent) {
	Button okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	// Starts disabled because nothing is checked yet. updateButtonEnablement turns it on with the
	// first check.
	okButton.setEnabled(false);
	// Skip uses the cancel id, so choosing it leaves getCheckedSoftware returning null.
	createButton(parent, IDialogConstants.CANCEL_ID, "Skip", false);	
    }

    protected Control createDialogArea(Composite parent) {
	Composite dialogArea = (Composite) super.createDialogArea(parent);
	setTitle("Select Related Software");
	setMessage("This software has related software that can be added at this time.  Check any that you want to add.  You will be able to add related software later, as well.");

	Composite viewerComposite = new Composite(dialogArea, SWT.NONE);
	viewerComposite.setLayoutData(new GridData( SWT.FILL, SWT.FILL, true, true));
	viewerComposite.setLayout(new GridLayout());
	viewer= CheckboxTableViewer.newCheckList(viewerComposite, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
	viewer.setContentProvider(new ArrayContentProvider());
	// Constructing this label provider registers the dialog with the lazy loader, and close later
	// undoes that.
	viewer.setLabelProvider(new ClientCatalogSoftwareRequiredCapabilityLabelProvider(software, this));
	viewer.setSorter(new PulseSorter());
	GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
	viewer.getTable().setLayoutData(gd);
	viewer.addCheckStateListener(new ICheckStateListener() {
	    public void checkStateChanged(CheckStateChangedEvent event) {
	        updateButtonEnablement();
	    }});
	// The input is set last, so the check listener and label provider are in place before the rows
	// are built.
	viewer.setInput(software.getOptionalCapabilities());
	return dialogArea;
    }
    
    protected void updateButtonEnablement() {
	boolean hasChecked = viewer.getCheckedElements().length>0;
	getButton(IDialogConstants.OK_ID).setEnabled(hasChecked);
    }
    
    protected void okPressed() {
	// Read before super.okPressed closes the dialog and disposes the table, after which the
	// checked elements can no longer be queried.
	checkedSoftware = viewer.getCheckedElements();
	super.okPressed();
    }
    
    public boolean close() {
	// Unregisters here because the listener was added by the label provider in createDialogArea.
	IULazyLoader.getDefault().removeListener( this );
	return super.close();
    }

    protected Point getInitialSize() {
	return new Point( 500, 400 );
    }
    
    public Object[] getCheckedSoftware() {
	return checkedSoftware;
    }
    
    public void iuLoaded() {
	// Loader notifications can arrive before the viewer exists or after it is disposed, and both
	// cases return early.
	if (viewer == null || viewer.getControl().isDisposed())
	    return;
	viewer.getControl().getDisplay().asyncExec( new Runnable() {
	    public void run() {
		// Checked again because the dialog may close between posting and running this runnable.
		if (viewer.getControl().isDisposed())
		    return;
		// Updating labels makes getText call lookupIU again for each row, so rows shown as
		// placeholders are resolved anew.
		viewer.refresh(true);
	    } 
	});
    }
    
    private static class ClientCatalogSoftwareRequiredCapabilityLabelProvider extends LabelProvider {
	
	private Map<String,IInstallableUnit> iuCache = new HashMap<String,IInstallableUnit>();
	private Set<URI> uris;
	
	public ClientCatalogSoftwareRequiredCapabilityLabelProvider(ClientCatalogSoftware software, IIULazyLoaderListener listener) {
	    uris = software.getUpdateSiteURIs();
	    IULazyLoader.getDefault().addListener(listener);
	}
	
	public String getText(Object element) {
	    if( element instanceof ClientCatalogSoftwareRequiredCapability ) {
		element = lookupIU( (ClientCatalogSoftwareRequiredCapability) element );
	    }
	    if( element instanceof IInstallableUnit ) {
		IInstallableUnit iu = (IInstallableUnit) element;
		// Prefers the name property localized for the client's defined locale.
		String name = IULicenseAndPropertyHelper.getIUProperty( iu, IInstallableUnit.PROP_NAME, PropertyServices
			.getDefinedLocale() );
		if( name == null ) {
		    // Without a name the unit id is shown, with a trailing .feature.group removed. For
		    // example, an id of a.b.feature.group is shown as a.b.
		    name = iu.getId();
		    if( name.endsWith( ".feature.group" ) ) {
			name = name.substring( 0, name.length() - ".feature.group".length() );
		    }
		}
		return name;
	    } else return super.getText( element );
	}
	
	/**
	 * Looks up the capability name in the local map, then in the p2 tools cache. Otherwise it asks
	 * the lazy loader for a placeholder built from the namespace, the name and the software's
	 * update site URIs.
	 */
	public IInstallableUnit lookupIU(ClientCatalogSoftwareRequiredCapability capability) {
	    IInstallableUnit iu = iuCache.get( capability.getName() );
	    if( iu != null ) return iu;
	    iu = CollabP2Tools.getInstance().getCachedInstallableUnit( capability.getName() );
	    if( iu != null ) return iu;
	    return IULazyLoader.getDefault().getPlaceholderRequirement( capability.getNamespace(), capability.getName(), uris );
	}
    }
}
