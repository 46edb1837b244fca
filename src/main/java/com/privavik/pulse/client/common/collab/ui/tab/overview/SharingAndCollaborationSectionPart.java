/*
 * Provides the "Sharing and Collaboration" form section. Its shared control is a composite holding
 * a header-less two-column table together with a summary text below it. The table reuses the
 * collaborative-users content and label providers but is filtered so it shows only shared-with
 * groups and members. Each time the superclass enables the shared control, the summary is rebuilt
 * from every collaboration topic contributor. For each topic it shows the count in the SHARED
 * scope as a hyperlink that points to the topic name.
 */
package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.common.collab.ui.tab.collaboration.CollaborativeUsersContentProvider;
import com.privavik.pulse.client.common.collab.ui.tab.collaboration.CollaborativeUsersLabelProvider;
import com.privavik.pulse.client.common.collab.ui.tab.collaboration.CollaborativeUsersSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.CollaborationTopicContributorService;
import com.privavik.pulse.client.contrib.ui.blueprint.ICollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SharingAndCollaborationSectionPart extends CollaborativeUsersSectionPart {
	private FormText sharingSummary;
	private Composite sharingComposite;

	public SharingAndCollaborationSectionPart(Composite parent,
			FormToolkit toolkit) {
		super(parent, toolkit);
	}
	
	@Override
	public void createContents(FormToolkit toolkit) {
		super.createContents(toolkit);
		// The title is set after the superclass builds the section, so this text replaces whatever
		// title the superclass gives it.
		getSection().setText("Sharing and Collaboration");
	}

	@Override
	protected void createSharedControl(FormToolkit toolkit) {
		// stackComposite, viewer and viewerControl are inherited fields. The composite is
		// registered as viewerControl, so the table and its summary form a single unit.
		sharingComposite = toolkit.createComposite(stackComposite);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 4;
		sharingComposite.setLayout(layout);
		
		viewer = new TableViewer(sharingComposite, SWT.FLAT | SWT.FULL_SELECTION);		
		Table table = viewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewerControl = sharingComposite;
		table.setHeaderVisible(false);
		table.setLinesVisible(false);
		toolkit.adapt(table);
		
		TableColumn column;
        column = new TableColumn(table, SWT.NONE);
        column.setText("Who");
        column.setWidth(200);
        column = new TableColumn(table, SWT.NONE);
        column.setText("What");
        column.setWidth(75);
                
		viewer.setContentProvider(new CollaborativeUsersContentProvider());
		viewer.setLabelProvider(new CollaborativeUsersLabelProvider());
		// Any element other than a shared-with group or member is hidden, even when the content
		// provider returns it.
		viewer.setFilters(new ViewerFilter[] { new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				if (element instanceof ClientBlueprintSharedWithGroup
						|| element instanceof ClientBlueprintSharedWithMember)
					return true;
				return false;
			}
		} });
		
		sharingSummary = toolkit.createFormText(sharingComposite, false);
		// This placeholder stays visible until enableSharedControl first runs. The setText flags
		// parse the markup as tags and do not turn plain URLs into links.
		sharingSummary.setText("<form><p>Not yet initialized...</p></form>", true, false);
		sharingSummary.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
	}
	
	@Override
	protected void enableSharedControl(LazyBlueprint blueprint,
			IStructuredSelection selection) {
		super.enableSharedControl(blueprint, selection);
		// The summary is computed for the blueprint being shown, and the layout is redone so the
		// composite fits the new length of the text.
		sharingSummary.setText(describeSharing(blueprint), true, false);
		sharingComposite.layout(true);
	}
	
	/**
	 * Builds FormText markup. For example, contributors "Software" with count 3 and "Files" with
	 * count 1 produce "Sharing: <b>1</b> <a href="Files">files</a>; <b>3</b> <a
	 * href="Software">software</a>" inside the form and paragraph tags.
	 */
	private String describeSharing(LazyBlueprint blueprint) {
		StringBuffer summary = new StringBuffer();		
		summary.append("<form><p>Sharing: ");
		try {
			boolean first = true;
			for (ICollaborationTopicContributor contributor : sort(CollaborationTopicContributorService.getCollaborationTopics())) {
				if (first)
					first = false;
				else
					summary.append("; ");
				summary.append("<b>");	
				// Counts only requirements in the SHARED scope.
				summary.append(String.valueOf(contributor.getApplicableCount(blueprint, Arrays.asList(ClientBlueprintRequirementScope.SHARED))));	
				summary.append("</b> <a href=\"");
				summary.append(contributor.getTopicName());
				summary.append("\">");
				summary.append(contributor.getTopicName().toLowerCase());
				summary.append("</a>");
			}
		} catch (CoreException e) {
			// A failure from the contributor service is rethrown unchecked, so it escapes
			// enableSharedControl.
			throw new IllegalStateException(e);
		}
		summary.append("</p></form>");
		return summary.toString();
	}

	private Collection<ICollaborationTopicContributor> sort(
			Collection<ICollaborationTopicContributor> topics) {
		// TreeSet keeps the contributors ordered by topic name, ignoring case. Two contributors
		// whose names compare equal ignoring case collapse into one entry, so only the first of
		// them added appears in the summary.
		TreeSet<ICollaborationTopicContributor> sorted = new TreeSet<ICollaborationTopicContributor>(new Comparator<ICollaborationTopicContributor>() {
			public int compare(ICollaborationTopicContributor o1,
					ICollaborationTopicContributor o2) {
				return o1.getTopicName().compareToIgnoreCase(o2.getTopicName());
			}
		});
		sorted.addAll(topics);
		return sorted;
	}

}
