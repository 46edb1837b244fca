/*
 * Keeps a comma-separated list of host names under one property of a blueprint, stored in the
 * first ClientBlueprintProperties requirement found at each requirement scope. Adding writes to
 * the SHARED scope when the blueprint allows changing it, and otherwise to PERSONAL, creating the
 * properties requirement there if none exists. Removing strips the host from SHARED (when
 * modifiable) and from PERSONAL, while reading returns the union of the lists at BASE, DYNAMIC,
 * SHARED and PERSONAL. All parsing of the list goes through getHosts and all rewriting through
 * setBypassProperty.
 */
package com.privavik.pulse.client.common.collab.ui.internal;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientBlueprintUpdateSiteServices {
    /**
     * Used both to join and to split the stored list; split treats it as a regular expression,
     * which a comma matches literally.
     */
    private static String LIST_SEPARATOR = ","; //$NON-NLS-1$
    private static String BYPASS_PROPERTY = "com.privavik.pulse.client.blueprint.update.site.bypass.hosts"; //$NON-NLS-1$

    /**
     * Appends the URI's host to the list in the one writable scope chosen below; a URI without a
     * host, such as a relative one, changes nothing.
     */
    public static void addHostToBypassProperty(LazyBlueprint blueprint, URI uri) {
        String host = uri.getHost();
        if (host == null) return;

        ClientBlueprintProperties properties = null;
        // SHARED is preferred when the blueprint allows changing it; PERSONAL is the fallback.
        if (blueprint.isScopeModifiable(ClientBlueprintRequirementScope.SHARED)) {
            properties = getOrCreateProperties(blueprint, ClientBlueprintRequirementScope.SHARED);
        } else {
            properties = getOrCreateProperties(blueprint, ClientBlueprintRequirementScope.PERSONAL);
        }

        String currentValue = properties.getProperty(BYPASS_PROPERTY);
        String newValue = null;
        // An absent or empty value becomes just the host; otherwise the host follows a comma, so
        // value "a.example" plus host "b.example" gives "a.example,b.example".
        if (currentValue == null || currentValue.length() == 0) {
            newValue = host;
        } else {
            newValue = currentValue + LIST_SEPARATOR + host;
        }
        properties.setProperty(BYPASS_PROPERTY, newValue);
    }

    /**
     * Removes the host from the SHARED list only when that scope is modifiable, and from the
     * PERSONAL list in every case; a host listed at BASE or DYNAMIC stays, so getHostsToBypass may
     * still return it.
     */
    public static void removeHostFromBypassProperty(LazyBlueprint blueprint, URI uri) {
        String host = uri.getHost();
        if (host == null) return;

        if (blueprint.isScopeModifiable(ClientBlueprintRequirementScope.SHARED)) {
            ClientBlueprintProperties sharedProps = getProperties(blueprint, ClientBlueprintRequirementScope.SHARED);
            if (sharedProps != null) {
                // The list is rewritten only when the host was present; the rewrite goes through a
                // set, so duplicate entries collapse and the stored order may change.
                Set<String> hosts = getHosts(sharedProps);
                if (hosts.contains(host)) {
                    hosts.remove(host);
                    setBypassProperty(sharedProps, hosts);
                }
            }
        }

        ClientBlueprintProperties personalProps = getProperties(blueprint, ClientBlueprintRequirementScope.PERSONAL);
        if (personalProps != null) {
            Set<String> hosts = getHosts(personalProps);
            if (hosts.contains(host)) {
                hosts.remove(host);
                setBypassProperty(personalProps, hosts);
            }
        }

    }

    /**
     * Union over the four scopes, so a host listed in several scopes appears once; a scope without
     * properties adds nothing because getHosts accepts null.
     */
    public static Set<String> getHostsToBypass(LazyBlueprint blueprint) {
        Set<String> allHosts = new HashSet<String>();
        // get all scopes for a given blueprint and find all hosts
        //   that are there for bypassing
        allHosts.addAll(getHosts(getProperties(blueprint, ClientBlueprintRequirementScope.BASE)));
        allHosts.addAll(getHosts(getProperties(blueprint, ClientBlueprintRequirementScope.DYNAMIC)));
        allHosts.addAll(getHosts(getProperties(blueprint, ClientBlueprintRequirementScope.SHARED)));
        allHosts.addAll(getHosts(getProperties(blueprint, ClientBlueprintRequirementScope.PERSONAL)));

        return allHosts;
    }

    ////////////////////////////////////////////
    // Private utilities
    ////////////////////////////////////////////

    private static Set<String> getHosts(ClientBlueprintProperties props) {
        // Parses the stored list into a set and drops empty entries, so ",a.example,,b.example"
        // yields {a.example, b.example}. A null properties object or missing value yields an
        // empty, modifiable set that callers can add to.
        if (props == null) return new HashSet<String>();

        Set<String> hosts = new HashSet<String>();
        String bypassProp = props.getProperty(BYPASS_PROPERTY);
        if (bypassProp == null) return hosts;
        String[] hostsArray = bypassProp.split(LIST_SEPARATOR);
        for (int i = 0; i < hostsArray.length; i++) {
            String host = hostsArray[i];
            if (host != null && host.length() > 0) hosts.add(host);
        }
        return hosts;
    }

    /**
     * Joins the hosts with commas in the set's iteration order; an empty set removes the property
     * instead of storing an empty string.
     */
    private static void setBypassProperty(ClientBlueprintProperties properties, Set<String> hosts) {
        StringBuffer buffer = new StringBuffer();
        // first becomes true once a host has been written, so the separator goes before every host
        // except the first.
        boolean first = false;
        for (String host: hosts) {
            if (first) buffer.append(LIST_SEPARATOR);
            buffer.append(host);
            first = true;
        }
        if (buffer.length() == 0) {
            properties.removeProperty(BYPASS_PROPERTY);
        } else {
            properties.setProperty(BYPASS_PROPERTY, buffer.toString());
        }
    }

    /**
     * Returns the scope's existing properties, or adds a new empty ClientBlueprintProperties at
     * that scope and then reads it back.
     */
    private static ClientBlueprintProperties getOrCreateProperties(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope) {
        ClientBlueprintProperties props = getProperties(blueprint, scope);
        if (props != null) return props;

        props = new ClientBlueprintProperties();
        // A failure to add is only logged, not thrown; the caller then gets whatever the lookup
        // below finds.
        try {
            blueprint.addRequirement(scope, props);
        } catch (Exception e) {
            Logger.getLogger(ClientBlueprintUpdateSiteServices.class.getName())
                .log(Level.WARNING, "Could not create a properties at scope: " + scope, e); //$NON-NLS-1$
        }

        // returns the created props; null if for unknown reason it cannot be created
        return getProperties(blueprint, scope);
    }

    /**
     * Returns the first ClientBlueprintProperties among the scope's requirements in the sorted
     * set's order, or null when there is none; the double cast through a raw SortedSet lets the
     * set be iterated as ClientBlueprintRequirement.
     */
    @SuppressWarnings("unchecked")
    private static ClientBlueprintProperties getProperties(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope) {
        ClientBlueprintProperties props = null;
        SortedSet<ClientBlueprintRequirement> requirements = (SortedSet<ClientBlueprintRequirement>) (SortedSet) blueprint.getRequirementsByScope(scope);
        for (ClientBlueprintRequirement requirement: requirements) {
            if (requirement instanceof ClientBlueprintProperties) {
                props = (ClientBlueprintProperties) requirement;
                break;
            }
        }
        return props;
    }
}
