/*
 * Shows a table of the groups the current user belongs to in the realm whose ID
 * CommonCollabUIServices reports. A link text below the table hands its clicks to a listener
 * supplied by the caller. createContents builds one titled table inside a scrolled composite.
 * refresh sets the current user as the table input, and GroupsContentProvider turns that user into
 * the groups of the matching realm. The user callbacks only call titledComposite.refresh on the
 * display thread without fetching the user again, so only refresh installs a new input.
 */
package com.privavik.pulse.client.common.collab.ui.section.account;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IUserChangedListener;
import com.privavik.pulse.client.common.collab.ui.IUserRefreshedListener;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientRealm;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.model.properties.RealmScope;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class GroupSummarySectionPart extends SizzleSectionPart implements
		IUserRefreshedListener, IUserChangedListener {

	/**
	 * Supplied by the caller and may be null; then no listener is attached to the Groups link.
	 */
	private final IHyperlinkListener hyperlinkListener;
	/**
	 * Created in createContents; refresh and both callbacks work through it.
	 */
	private TitledViewersScrolledComposite titledComposite;

	public GroupSummarySectionPart(Composite parent, FormToolkit toolkit,
			IHyperlinkListener hyperlinkListener) {
		super(parent, toolkit);
		this.hyperlinkListener = hyperlinkListener;

		CommonCollabUIServices.getInstance().addUserRefreshedListener(this);

		createContents(toolkit);
	}

	private void createContents(FormToolkit toolkit) {
		SizzleSection groupsSection = getSection();
		groupsSection.setText("My Groups");
		groupsSection.setImage(CommonCollabUIActivator
				.getImage("/icons/sections48/groups.png"));
		groupsSection.setInfoMessage(getSectionInfoMessage());

		Composite contacts = toolkit.createComposite(getContentsParent(),
				SWT.NONE);
		contacts.setLayout(new GridLayout());
		contacts.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		groupsSection.setClient(contacts);

		titledComposite = new TitledViewersScrolledComposite(contacts, toolkit);
		// Fixed height hint of 80 that does not grab extra space, so the table area stays small in
		// the summary.
		GridData scrollData = new GridData(SWT.FILL, SWT.FILL, false, false);
		scrollData.heightHint = 80;
		titledComposite.setLayoutData(scrollData);
		Composite viewports = (Composite) titledComposite.getContent();

		{
			// The braces only limit the scope of the local viewer variable.
			TitledTableViewer groupsViewer = new TitledTableViewer(viewports,
					toolkit, new GroupsColumnProvider(), false);
			groupsViewer.setTitle("Groups");
			groupsViewer.getControl().setLayoutData(
					new GridData(SWT.FILL, SWT.MIN, true, false));
			groupsViewer.setContentProvider(new GroupsContentProvider());
			groupsViewer.setLabelProvider(new GroupsLabelProvider());
			groupsViewer.setSorter(new PulseSorter());
			titledComposite.addTitledSection(groupsViewer);
		}

		FormText text = toolkit.createFormText(contacts, true);
		// The href value is not interpreted here; the event goes to hyperlinkListener, which
		// decides what the click does.
		text.setText("<form><p>"
				+ "Go to the <a href=\"asdf\">Groups</a> page to update, create, or invite users to join groups."
				+ "</p></form>", true, false);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.widthHint = 200;
		text.setLayoutData(gd);
		if (hyperlinkListener != null) {
			text.addHyperlinkListener(hyperlinkListener);
		}
		groupsSection.childrenUpdated();
	}

	@Override
	public final void refresh() {
		if (getSection().isDisposed())
			return;

		ClientUser user = CommonCollabUIServices.getInstance().getUser();
		// The content provider returns no rows unless this input is a ClientUser.
		titledComposite.setInput(user);
		getSection().childrenUpdated();
	}

	@Override
	public void userChanged(final int changeType) {
		if (getSection().isDisposed())
			return;
		getSection().getDisplay().asyncExec(new Runnable() {

			public void run() {
				// Re-reads the current input; does not look up the user.
				titledComposite.refresh();
			}
		});
	}

	@Override
	public void userRefreshed() {
		if (getSection().isDisposed())
			return;
		getSection().getDisplay().asyncExec(new Runnable() {

			public void run() {
				titledComposite.refresh();
			}
		});
	}

	@Override
	public void dispose() {
		CommonCollabUIServices.getInstance().removeUserRefreshedListener(this);
		super.dispose();
	}

	private String getSectionInfoMessage() {
		StringBuffer buf = new StringBuffer();
		buf.append("<form><p><b>About My Groups</b></p><p>");
		buf.append("This is a summary view of your groups.  Click the hyperlink to go to ");
		buf.append("the Groups page to manage your groups.");
		buf.append("</p></form>");
		return buf.toString();
	}

	/**
	 * Two columns: index 1 is the right-aligned member count. Every other index, even one out of
	 * range, maps to the left-aligned group name.
	 */
	private static class GroupsColumnProvider implements IColumnProvider {

		public String getColumnName(int columnIndex) {
			if (columnIndex == 1) {
				return "members";
			}
			return "group";
		}

		public int getColumnStyle(int columnIndex) {
			if (columnIndex == 1) {
				return SWT.RIGHT;
			}
			return SWT.LEFT;
		}

		public int getNumberOfColumns() {
			return 2;
		}
	}

	private static class GroupsContentProvider implements
			IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof ClientUser) {
				ClientRealm realm = ((ClientUser) inputElement)
						.getRealmByID(CommonCollabUIServices.getInstance()
								.getRealmID());
				// A user with no realm of that ID gets an empty table rather than an error.
				if (realm == null) {
					return new Object[] {};
				}
				return realm.getGroups().toArray();
			}
			return new Object[] {};
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	private static class GroupsLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		/**
		 * Plain-label callers get the column 0 icon and name.
		 */
		@Override
		public Image getImage(Object element) {
			return getColumnImage(element, 0);
		}

		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0 && element instanceof ClientGroup) {
				ClientGroup group = (ClientGroup) element;
				// ADMIN membership selects the admin icon key. The image is resolved in the scope
				// of the group's own realm, so the key is looked up per realm.
				if (group.getPermissions().contains(
						RealmGroupMemberPermissions.ADMIN)) {
					return CommonCollabUIActivator.getImage(new RealmScope(
							group.getRealm().getRealmID()),
							"com.privavik.pulse.explorer.image.group.admin");
				} else {
					return CommonCollabUIActivator.getImage(new RealmScope(
							group.getRealm().getRealmID()),
							"com.privavik.pulse.explorer.image.group");
				}
			}
			// Only column 0 has an icon, and only for ClientGroup elements.
			return null;
		}

		@Override
		public String getText(Object element) {
			return getColumnText(element, 0);
		}

		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof ClientGroup) {
				ClientGroup group = (ClientGroup) element;
				if (columnIndex == 0) {
					return group.getGroupName();
				} else if (columnIndex == 1) {
					// Singular only for exactly one: 1 gives "1 member", while 0 gives "0 members"
					// and 3 gives "3 members".
					int count = group.getMembers().size();
					if (count == 1) {
						return count + " member";
					}
					return count + " members";
				}
			}
			// Non-group elements and unknown columns show an empty cell.
			return "";
		}
	}
}
