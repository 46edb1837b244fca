/*
 * Shows the update-site URIs of one required software item in a sorted table, with a context menu
 * that copies them all to the clipboard. The URI strings are read once in the constructor into
 * siteURIs, and both the table and the copy text come from that list. Every time the context menu
 * opens, the dialog's menuAboutToShow adds the shared CopyAction. When that action runs, it calls
 * back into copyToClipboard.
 */
package com.privavik.pulse.client.common.collab.ui.dialogs;

import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.common.ui.PulseSorter;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Lists the update sites used by a piece of required software.
 */
public class SoftwareUpdateSiteDialog extends Dialog implements
		IMenuListener {

	private LazyBlueprintRequiredSoftware software;
	/**
	 * Unencoded URI strings built once at construction; later changes to the software's site set
	 * are not reflected.
	 */
	private List<String> siteURIs;
	private CopyAction copyAction;
	
	public SoftwareUpdateSiteDialog(Shell shell, LazyBlueprintRequiredSoftware software) {
		super(shell);
		setShellStyle( getShellStyle() | SWT.SHELL_TRIM );
		
		this.software = software;
		this.siteURIs = getSiteURIs();
		this.copyAction = new CopyAction( this );
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		
		newShell.setText( "Update Sites for " + software.getTitle() );
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent){		
		createButton( parent, OK, IDialogConstants.OK_LABEL, true );
	}
		
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite)super.createDialogArea(parent);
		
		Composite content = new Composite( container, SWT.NONE );
		content.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 8;
		content.setLayout( gridLayout );
		
		Label label = new Label( content, SWT.WRAP );
		label.setText( MessageFormat.format( "The following update sites are used by {0}.", software.getTitle() ) );
		label.setLayoutData( new GridData( GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER) );
	
		TableViewer viewer = new TableViewer( content, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL );	
		Table table = viewer.getTable();
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.widthHint = 300;
		gridData.heightHint = 150;
		table.setLayoutData( gridData );
		
		viewer.setContentProvider( new ArrayContentProvider() );
		viewer.setLabelProvider( new LabelProvider() );
		// The sorter orders only the displayed rows; siteURIs, and so the clipboard text, keep the
		// set's iteration order.
		viewer.setSorter( new PulseSorter() );
		
		//context menu
		MenuManager manager = new MenuManager();
		manager.add( new Separator( "additions" ) );
		// The menu is emptied before each showing, which also drops the "additions" separator, so
		// menuAboutToShow must add the copy action again every time.
		manager.setRemoveAllWhenShown( true );
		manager.addMenuListener( this );
		table.setMenu( manager.createContextMenu( table ) );
		
		label = new Label( content, SWT.WRAP );
		label.setText( getSuggestionText() );
		gridData = new GridData( GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER );
		gridData.widthHint = 350;
		label.setLayoutData( gridData );
		
		viewer.setInput( siteURIs );
		
		return container;
	}
	
	private String getSuggestionText(){
		StringBuffer sb = new StringBuffer();
		sb.append( "If you are currently having issues with software " );
		sb.append( "resolution, one thing to try is to add the software " );
		sb.append( "directly from the update sites listed above." );
		return sb.toString();
	}
	
	private List<String> getSiteURIs(){
		List<String> sites = new ArrayList<String>();
		// A null software yields an empty list, so the table is empty and nothing is copied.
		if (software != null){
			Set<URI> uris = software.getSoftwareUpdateSiteURIs();
			for (URI uri : uris) {
				sites.add( URIUtil.toUnencodedString( uri ) );
			}			
		}
		
		return sites;
	}
	
	protected void copyToClipboard(){
		// The clipboard holds native resources, so it is disposed right after use whether or not
		// anything was copied.
		Clipboard clipboard = new Clipboard( Display.getCurrent() );
		Transfer[] transfers = { TextTransfer.getInstance() };
		
		String s = buildSiteText();		
		if (s.length() > 0){
			clipboard.setContents( new Object[]{ s }, transfers );
		}
		
		clipboard.dispose();
	}
	
	private String buildSiteText(){
		StringBuffer sb = new StringBuffer();
		
		// Sites are joined with a newline between entries and none at the end. For example, two
		// sites give "a\nb"; an empty list gives an empty string, which is not copied.
		boolean newline = false;
		for (String uri : siteURIs) {
			if (newline){
				sb.append( "\n" );
			}
			sb.append( uri );
			newline = true;
		}
		
		return sb.toString();
	}

	/**
	 * The copy action is added on every showing because the manager removes all items before it
	 * shows the menu.
	 */
	public void menuAboutToShow(IMenuManager manager) {
		manager.add( copyAction );
	}
	
	/**
	 * Copies every listed site, whatever rows are selected; it keeps a reference to the dialog
	 * only to call copyToClipboard.
	 */
	private static class CopyAction extends Action {
		private SoftwareUpdateSiteDialog dialog;
		
		public CopyAction(SoftwareUpdateSiteDialog dialog) {
			super( "Copy All to Clipboard" );
			this.dialog = dialog;
		}

		@Override
		public void run() {
			dialog.copyToClipboard();
		}
	}
	
}
