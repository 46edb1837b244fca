/*
 * Labels installed related software by name. Required-capability elements are first resolved to
 * installable units through lookupIU. Each unit then shows its localized name or, lacking one, its
 * id without the .feature.group suffix. setSoftware supplies the update-site URIs that lookupIU
 * passes on when it has to ask for a placeholder, so it should be called before labels are
 * requested for capabilities that are not yet resolved.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.contrib.ui.provisional.software.CollabP2Tools;
import com.privavik.pulse.client.contrib.ui.provisional.software.IULazyLoader;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.client.properties.PropertyServices;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class InstalledRelatedSoftwareLabelProvider extends LabelProvider {
    
    /**
     * Keyed by capability name; lookupIU reads it before any other source.
     */
    private Map<String, IInstallableUnit> iuCache = new HashMap<String, IInstallableUnit>();
    /**
     * Null until setSoftware runs; after that it holds the given software's update-site URIs, or
     * an empty set when setSoftware was given null.
     */
    private Set<URI> uris;

    @Override
    public Image getImage(Object element) {
        return super.getImage(element);
    }
    
    @Override
    public String getText(Object element) {
        if (element instanceof ClientCatalogSoftwareRequiredCapability)
            element = lookupIU((ClientCatalogSoftwareRequiredCapability) element);
        if (element instanceof IInstallableUnit) {
            IInstallableUnit iu = (IInstallableUnit) element;
            String name = IULicenseAndPropertyHelper.getIUProperty(iu,
                    IInstallableUnit.PROP_NAME, PropertyServices.getDefinedLocale());
            if (name == null) {
                // Without a localized name the id is shown with a trailing feature-group suffix
                // trimmed: org.example.tools.feature.group becomes org.example.tools.
                name = iu.getId();
                if (name.endsWith(".feature.group")) //$NON-NLS-1$
                    name = name.substring(0, name.length() - ".feature.group".length()); //$NON-NLS-1$
            }
            return name;
        }
        return super.getText(element);
    }
    
    /**
     * Tries three sources in order: the local cache, then the unit that CollabP2Tools has cached
     * for the capability name, and finally an IULazyLoader placeholder built from the namespace,
     * the name and the URIs from setSoftware.
     */
    public IInstallableUnit lookupIU(ClientCatalogSoftwareRequiredCapability element) {

        {
            IInstallableUnit iu = iuCache.get(element.getName());
            if (iu != null) {
                return iu;
            }
        }

        {
            IInstallableUnit iu = CollabP2Tools.getInstance()
                    .getCachedInstallableUnit(element.getName());
            if (iu != null) {
                return iu;
            }
        }
        return IULazyLoader.getDefault().getPlaceholderRequirement(
                element.getNamespace(), element.getName(), uris);
    }

    public void setSoftware(LazyBlueprintRequiredSoftware software) {
        if (software != null) {
            this.uris = software.getUpdateSiteURIs();
        } else {
            this.uris = new HashSet<URI>();
        }
    }
}
