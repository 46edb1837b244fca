/*
 * Turns the invitee rows of the collaborators tree into text for two columns. Column 0 holds a
 * display name, and column 1 holds a short detail: an email, a registered-user note, or how many
 * group members were left out because they are already shared with. No images are supplied and
 * listeners are not kept, and getText reuses column 0 so a single-column viewer shows the same
 * names.
 */
package com.privavik.pulse.client.common.collab.ui.share.wizard;

import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroupMember;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class CollaboratorsLabelProvider implements ITableLabelProvider, ILabelProvider {
    
    /**
     * Used only to count the group members already shared with for the column 1 note.
     */
    private PendingInvites invite;
    
    public CollaboratorsLabelProvider(PendingInvites invite) {
        this.invite = invite;
    }
    
    @Override
    public Image getColumnImage(Object o, int i) {
        return null;
    }

    @Override
    public String getColumnText(Object o, int column) {
        // Column 0 falls back to toString, so the hint string and any other element type still
        // show as text.
        if(column == 0) {
            if (o == null) {
                return "";
            } else if (o instanceof ClientBlueprintSharedWithMember) {
                return ((ClientBlueprintSharedWithMember) o).getDisplayedAs();
            } else if (o instanceof ClientBlueprintSharedWithGroup) {
                return ((ClientBlueprintSharedWithGroup) o).getDisplayedAs();
            } else if (o instanceof PendingInvites.PlaceholderUser) {
                return ((PendingInvites.PlaceholderUser) o).getDisplayName();
            } else if(o instanceof ClientGroupMember){
                return ((ClientGroupMember)o).getDisplayName();
            }
            return o.toString();
        } else if(column == 1) {
            if (o instanceof PendingInvites.PlaceholderUser) {
                return ((PendingInvites.PlaceholderUser) o).getEmail();
            } else if (o instanceof ClientBlueprintSharedWithMember) {
                return "(registered user)";
            } else if (o instanceof ClientBlueprintSharedWithGroup) {
                ClientBlueprintSharedWithGroup sharedGroup = (ClientBlueprintSharedWithGroup)o;

                // For example, a count of 3 gives "3 members already shared; not listed", while a
                // count of 0 leaves the cell empty.
                int count = invite.countAlreadySharedGroupMembers(sharedGroup);
                if (count > 0) {
                    return count + " members already shared; not listed";
                }
            }
        }
        return "";
    }

    @Override
    public void addListener(ILabelProviderListener ilpl) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isLabelProperty(Object o, String string) {
        // Returning false means property changes never cause a relabel on their own, so the viewer
        // must be refreshed.
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener ilpl) {
    }

    @Override
    public Image getImage(Object o) {
        return null;
    }

    @Override
    public String getText(Object o) {
        return getColumnText(o, 0);
    }

}
