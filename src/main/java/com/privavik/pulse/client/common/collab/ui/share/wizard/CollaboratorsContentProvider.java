/*
 * Supplies a JFace tree viewer with the invitees held in a shared PendingInvites object. The top
 * level lists every pending existing user, existing group and new user, and each group row expands
 * into those of its members not already reached another way. The viewer input is ignored and all
 * rows come from PendingInvites, so rows change only when that object changes and the viewer is
 * refreshed.
 */
package com.privavik.pulse.client.common.collab.ui.share.wizard;

import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroupMember;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class CollaboratorsContentProvider implements ITreeContentProvider {

    private PendingInvites pendingInvites;

    public CollaboratorsContentProvider(PendingInvites pendingInvites) {
        this.pendingInvites = pendingInvites;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object o1, Object o2) {
    }

    @Override
    public Object[] getElements(Object o) {
        // A HashSet collapses an invitee returned by more than one of the three lists into a
        // single row, and it gives the rows no fixed order.
        Set<Object> ret = new HashSet<Object>();

        ret.addAll(pendingInvites.getExistingUsersToInvite());
        ret.addAll(pendingInvites.getExistingGroupsToInvite());
        ret.addAll(pendingInvites.getNewUsersToInvite());
        //Show a hint row while no invitees have been specified.
        if(ret.isEmpty()) {
            ret.add("Specify invitee(s) below to proceed...");
        }

        return ret.toArray();
    }

    @Override
    public Object[] getChildren(Object element) {

        // A Set element expands into its own entries, and any element that is neither a Set nor a
        // group yields a single empty-string child.
        if (element instanceof Set<?>) {
            return ((Set<?>)element).toArray();
        } else if (element instanceof ClientBlueprintSharedWithGroup) {
            Set<Object> ret = new HashSet<Object>();

            Collection<ClientGroupMember> members = pendingInvites
                .getGroup(((ClientBlueprintSharedWithGroup) element).getGroupID()).getMembers();
            for (ClientGroupMember member : members) {

                //Include members of shared with groups only if they are not
                //directly shared with and not indirectly shared with through other groups.
                if (!pendingInvites.isSharedWithMemberDirectly(member.getMemberId())
                    && !pendingInvites.isSharedWithMemberViaGroup(member.getMemberId())) {
                    ret.add(member);
                }
            }
            return ret.toArray();
        }
        return new Object[] {""};
    }

    @Override
    public Object getParent(Object element) {
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // Only group rows get an expand arrow, while users, new users and the hint string are
        // leaves.
        if (element instanceof ClientBlueprintSharedWithGroup) {
            return true;
        }
        return false;
    }

}
