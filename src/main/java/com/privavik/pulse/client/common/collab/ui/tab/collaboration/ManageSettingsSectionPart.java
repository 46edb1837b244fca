/*
 * Lists the collaboration topics that can be configured, one row per topic contributor, showing
 * its name and its sharing label for the current blueprint. The constructor builds a two-column
 * titled table inside a scrolled composite and fills it with the contributor set from
 * CollaborationTopicContributorService. Changes to the listed requirement kinds trigger refresh,
 * which records the blueprint and relabels the rows. Until the first refresh, the sharing column
 * is empty. Other parts follow the selected topic through addSelectionListener.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.CollaborationTopicContributorService;
import com.privavik.pulse.client.contrib.ui.blueprint.ICollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;

import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ManageSettingsSectionPart extends
		BlueprintAwareSectionPart {

	
	/**
	 * The table's input, set once in createContents.
	 */
	private Set<ICollaborationTopicContributor> topicContributors;
	/**
	 * The last blueprint passed to refresh. The label provider reads it for column 1, and it is
	 * null before the first refresh.
	 */
	private LazyBlueprint blueprint;
	private TitledTableViewer tableSection;
	private TitledViewersScrolledComposite scrolledComposite;

	
	
	public ManageSettingsSectionPart(Composite container, FormToolkit toolkit) {
		super(container, toolkit, FidelityAware.FULLY_AWARE );
		// The widgets are built in the constructor, so tableSection exists before refresh or
		// addSelectionListener use it.
		createContents( toolkit );
	}

	public void createContents(FormToolkit toolkit) {
		
		SizzleSection section = getSection();
		
		section.setText("Manage Settings");
		section.setImage( CommonCollabUIActivator.getImage("/icons/sections48/settings.png") );
		
		StringBuilder helpMsg = new StringBuilder();
		helpMsg.append("<form>");
		helpMsg.append("<p><b>About Manage Settings</b></p>");
		helpMsg.append("<p>This section displays the different collaboration topics that are available for you to configure.</p>");
		helpMsg.append("<p>To use this section, simply select a topic and then use the section below to further add, remove, promote, and demote settings.</p>");
		helpMsg.append("</form>");
		
		section.setInfoMessage(helpMsg.toString());
		
		scrolledComposite = new TitledViewersScrolledComposite(getContentsParent(), toolkit);
		
		Composite content = (Composite)scrolledComposite.getContent();
		
		// Two columns, topic name and sharing label. The column provider gives both the same
		// header text and style.
		tableSection = new TitledTableViewer(content, toolkit, new IColumnProvider() {
			
			@Override
			public int getNumberOfColumns() {
				return 2;
			}
			
			@Override
			public int getColumnStyle(int column) {
				return SWT.NONE;
			}
			
			@Override
			public String getColumnName(int column) {
				return "Column";
			}
		}, false);
		
		section.setClient( scrolledComposite );
		
		try {
			// The service's result is cast unchecked to a set of contributors. A CoreException is
			// printed and rethrown as IllegalStateException, so construction fails.
			topicContributors = (Set)CollaborationTopicContributorService.getCollaborationTopics();
		} catch (CoreException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		
		tableSection.setContentProvider( new IStructuredContentProvider() {
			
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				//ignore
			}
			
			@Override
			public void dispose() {
				//ignore
			}
			
			@Override
			public Object[] getElements(Object inputElement) {
				// Expects the input to be the contributor set given to setInput; any other input
				// type fails with a ClassCastException.
				Set<ICollaborationTopicContributor> topicContributors = (Set<ICollaborationTopicContributor>)inputElement;
				return topicContributors.toArray();
			}
		} );
		// The label provider also implements ILabelProvider, so the sorter below can read each
		// row's text.
		tableSection.setLabelProvider( new SettingsLabelProvider() );
		// The default ViewerSorter orders rows by the label provider's getText, which is the topic
		// name.
		tableSection.setSorter( new ViewerSorter() );
		
		tableSection.setInput( topicContributors );
		
		scrolledComposite.addTitledSection( tableSection );
		scrolledComposite.refresh();
		
	}

	@Override
	protected boolean isInterestingRequirement(LazyBlueprint blueprint,
			ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
		// Branding, required capability, related software, required software, touchpoint data,
		// workspace configuration and properties requirements count as relevant; every other kind
		// returns false.
		if( requirement instanceof ClientBlueprintBranding ) {
			return true;
		}
		if( requirement instanceof ClientBlueprintRequiredCapability ) {
			return true;
		}
		if( requirement instanceof ClientBlueprintRelatedSoftware ) {
			return true;
		}
		if( requirement instanceof ClientBlueprintRequiredSoftware ) {
			return true;
		}
		if( requirement instanceof ClientBlueprintTouchpointData ) {
			return true;
		}
		if( requirement instanceof ClientBlueprintWorkspaceConfiguration ) {
			return true;
		}
		if( requirement instanceof ClientBlueprintProperties ) {
			return true;
		}
		
		return false;
	}

	@Override
	protected void refresh(LazyBlueprint blueprint, RefreshTrigger trigger,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		
		//nothing to refresh once the widgets are disposed
		if( getContentsParent().isDisposed() ) {
			return;
		}
		
		// Stored before the table refresh, so the sharing labels are computed against this
		// blueprint.
		this.blueprint = blueprint;
		tableSection.refresh();
	}

	public void addSelectionListener(ISelectionChangedListener listener) {
		tableSection.addSelectionChangedListener(listener);
	}
	
	/**
	 * Supplies the text for both table columns and, through getText, the text the sorter compares.
	 */
	private final class SettingsLabelProvider implements ITableLabelProvider, ILabelProvider {
		
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			ICollaborationTopicContributor ctc = (ICollaborationTopicContributor)element;
			
			if( columnIndex == 0 ) {
				return ctc.getTopicName();
			}
			// With no blueprint yet, the sharing column shows an empty string instead of calling
			// the contributor.
			if( blueprint == null ) {
				return "";
			}
			return ctc.getSharingLabel( blueprint );
		}

		@Override
		public void addListener(ILabelProviderListener listener) {
			//ignore
		}

		@Override
		public void dispose() {
			//ignore
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
			//ignore
		}

		@Override
		public Image getImage(Object element) {
			return null;
		}

		@Override
		public String getText(Object element) {
			// Returns the column 0 text, which is the topic name.
			return getColumnText(element, 0);
		}
	}
}
