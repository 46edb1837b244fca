/*
 * Plugs workspace preferences into the blueprint collaboration framework. It supplies the section
 * part and title and claims workspace configuration requirements of type WORKSPACESETTINGS. It
 * counts top-level preference nodes in their data, and it describes pending changes.
 * Selectable-item creation yields an empty set, and applying items only finishes the monitor and
 * reports OK.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse.client.contrib.ui.blueprint.AbstractCollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.BlueprintAwareSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.IUserSelectableCollaborationTopicContributor;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.PendingChangesPresentationDefinition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.model.SystemConfigurationType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.core.runtime.preferences.IPreferenceNodeVisitor;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.prefs.BackingStoreException;

public class PreferencesCollaborationTopic extends
        AbstractCollaborationTopicContributor implements
        IUserSelectableCollaborationTopicContributor {

    /**
     * Created lazily and cached by getTableLabelProvider; getPresentation does not use this
     * instance.
     */
    private PreferencesLabelProvider preferencesLabelProvider;

    public BlueprintAwareSectionPart createSectionPart(Composite parent,
            FormToolkit formToolkit) {
        // The two-argument constructor builds the section contents immediately.
        return new PreferencesCollaborationSectionPart(parent, formToolkit);
    }

    public String getTopicName() {
        return PreferencesCollaborationSectionPart.sectionTitle;
    }

    /**
     * Returns 0 for other requirement types, for blank data, or for data equal to the new-root
     * text. Otherwise it parses the data and counts nodes whose parent is the root. For example, a
     * tree with root, instance and instance/org.eclipse.ui counts 1. The root has no parent, and
     * org.eclipse.ui's parent is not the root.
     */
    public int getApplicableRequirementCount(
            ClientBlueprintRequirement requirement) {
        if (requirement instanceof ClientBlueprintWorkspaceConfiguration) {
            ClientBlueprintWorkspaceConfiguration cbProp = (ClientBlueprintWorkspaceConfiguration) requirement;
            if (SystemConfigurationType.WORKSPACESETTINGS == cbProp.getType()) {
                String data = cbProp.getData();
                if (data == null || data.trim().length() == 0) {
                    return 0;
                }
                if (EclipsePreferencesToolkit.getNewRootText().equals(data)) {
                    return 0;
                }

                try {
                    // getBytes uses the platform default charset to turn the stored text back into
                    // a stream.
                    InputStream is = new ByteArrayInputStream(data.getBytes());
                    final IExportedPreferences exportedPreferences = EclipsePreferencesToolkit
                            .getExportedPreferences(is);

                    // A one-element array lets the anonymous visitor increment a count, which a
                    // captured local could not do.
                    final int[] counter = new int[1];
                    exportedPreferences.accept(new IPreferenceNodeVisitor() {
                        public boolean visit(IEclipsePreferences node)
                                throws BackingStoreException {
                            if (node.parent() != null
                                    && node.parent().parent() == null) {
                                // count only the direct children of the root
                                counter[0]++;
                            }
                            // Returning true makes the visitor descend into every child node.
                            return true;
                        }
                    });
                    return counter[0];

                } catch (CoreException e) {
                    // Parse or traversal failures are logged as warnings and counted as 0.
                    Logger.getLogger(PreferencesCollaborationTopic.class.getName()).log(Level.WARNING, "Unable to determine requirement count", e);
                    return 0;
                } catch (BackingStoreException e) {
                    Logger.getLogger(PreferencesCollaborationTopic.class.getName()).log(Level.WARNING, "Unable to determine requirement count", e);
                    return 0;
                }
            }
        }
        return 0;
    }

    public Set<ClientBlueprintSelectableItem> createSelectableItems(
            LazyBlueprint blueprint,
            ClientBlueprintSelectableGroup parentGroup,
            IProgressMonitor monitor) {
        // Returns a new empty set on every call.
        return new HashSet<ClientBlueprintSelectableItem>();
    }

    public ITableLabelProvider getTableLabelProvider() {
        if (preferencesLabelProvider == null) {
            preferencesLabelProvider = new PreferencesLabelProvider();
        }
        return preferencesLabelProvider;
    }

    /**
     * Applies the same type test as PreferencesCollaborationSectionPart.isInterestingRequirement.
     */
    public boolean canHandleRequirement(ClientBlueprintRequirement requirement) {
        if (requirement instanceof ClientBlueprintWorkspaceConfiguration) {
            ClientBlueprintWorkspaceConfiguration other = (ClientBlueprintWorkspaceConfiguration) requirement;
            if (SystemConfigurationType.WORKSPACESETTINGS == other.getType()) {
                return true;
            }
        }
        return false;
    }

    public PendingChangesPresentationDefinition getPresentation() {
        PendingChangesPresentationDefinition def = new PendingChangesPresentationDefinition();
        // The patterns use two placeholders, {0} for applied and {1} for excluded, per their
        // wording.
        def.singleItemPattern = "Apply {0} preference; {1} excluded";
        def.multiItemPattern = "Apply {0} preferences; {1} excluded";
        def.summaryDescription = "Applies preferences into your workspace.";
        def.detailsText = "Choose specific preferences to apply:";
        // A new label provider is made on every call, separate from the cached one.
        def.labelProvider = new PreferencesLabelProvider();
        def.infoText = "<form><p><b>Workspace Preferences</b></p><p>Workspace preferences represent Eclipse preference nodes which have been associated with your profile.  Pulse can import these preferences into your workspace automatically.</p><p>You may opt to install or decline preference nodes individually.</p></form>";
        def.infoImages = null;
        return def;

    }

    public IStatus applySelectableItems(
            Collection<ClientBlueprintSelectableItem> items,
            IProgressMonitor monitor) {
        // Does not read items; it only marks the monitor done and returns OK.
        monitor.done();
        return Status.OK_STATUS;
    }

}
