/*
 * Supplies the rows of one launcher-argument table from the OSGi touchpoint data of a blueprint's
 * personal and shared scopes. getElements turns a LazyBlueprint into a scope-to-touchpoint map,
 * and getChildren scans that map's "configure" actions for the one argument kind fixed at
 * construction. New Argument rows go into a cached set that lives across calls. The scan runs only
 * while firstLoad is set, so callers set it before a load and can empty the cache with
 * resetCachedBuckets; otherwise the cached set is returned as it stands. Registered listeners are
 * told of content changes asynchronously after each input change.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IContentProviderListener;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.INotifyingContentProvider;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.Viewer;

class LauncherSettingsContentProvider implements INotifyingContentProvider {

  /**
   * Rows shown by the table; being a set, an Argument equal to one already present is not added
   * again, and PreviewAction reads it through getCachedBuckets.
   */
  private Set<Argument> cachedBuckets = new HashSet<Argument>();
  /**
   * Expected to be "Program Argument", "VM Argument" or "Virtual Machine"; only actions of the
   * matching kind are collected.
   */
  private String providerType;
  private Set<IContentProviderListener> listeners = new HashSet<IContentProviderListener>();
  /**
   * Starts false, so getChildren returns the empty cache until setFirstLoad(true) is called.
   */
  private boolean firstLoad = false;
  private int argsCount = 0;

  public LauncherSettingsContentProvider(String type) {
    providerType = type;
  }

  public Object[] getChildren(Object element) {

    if (element instanceof Map<?, ?>) {
      // All three kinds are looped, but each inner branch also requires providerType to match, so
      // one provider only ever collects its own kind.
      String[] args = { "Program Argument", "VM Argument", "Virtual Machine" };
      // Unchecked cast: any Map reaching here is taken to map scopes to touchpoint data, as
      // getTouchPointData builds it.
      Map<ClientBlueprintRequirementScope, ClientBlueprintTouchpointData> touchpointsByScope = (Map<ClientBlueprintRequirementScope, ClientBlueprintTouchpointData>) element;

      if (firstLoad) {
        // First load the persisted bucket entries
        for (String argumentType : args) {

          for (ClientBlueprintRequirementScope scope : touchpointsByScope.keySet()) {
            if (touchpointsByScope.get(scope) != null) { // if theres no personal
                                                // property
              for (String phase : touchpointsByScope.get(scope).getPhases()) {
                // Only configure actions become rows; unconfigure actions are not loaded.
                if (phase.equals("configure")) {
                  List<String> actions = touchpointsByScope.get(scope).getActionsByPhase(phase);
                  // Numbers new rows in action order within one scope, restarting at 0 for each
                  // scope; PreviewAction sorts by it. For example, two new jvmArg actions in the
                  // shared scope get orders 0 and 1.
                  int i = 0;
                  for (String action : actions) {

                    if (providerType.equals("VM Argument") && argumentType.equals("VM Argument")) {

                      // A plain substring match, so any action text containing "jvmArg" counts.
                      if (action.contains("jvmArg")) {
                        // The firstLoad value passed here is always true, since this block only
                        // runs while the flag is set.
                        Argument argument = new Argument(action, phase, argumentType, scope.name(), firstLoad);
                        // The order counter advances only when a row is actually added, so a
                        // repeated action leaves no gap.
                        if (!cachedBuckets.contains(argument)) {
                          argument.setOrder(i);
                          cachedBuckets.add(argument);
                          i++;
                        }
                      }

                    } else if (providerType.equals("Program Argument") && argumentType.equals("Program Argument")) {

                      if (action.contains("programArg")) {
                        Argument argument = new Argument(action, phase, argumentType, scope.name(), firstLoad);
                        if (!cachedBuckets.contains(argument)) {
                          argument.setOrder(i);
                          cachedBuckets.add(argument);
                          i++;
                        }
                      }

                    } else if (providerType.equals("Virtual Machine") && argumentType.equals("Virtual Machine")) {

                      // Both setting and clearing the VM produce Virtual Machine rows.
                      if (action.contains("setVM") || action.contains("clearVM")) {
                        Argument argument = new Argument(action, phase, argumentType, scope.name(), firstLoad);
                        if (!cachedBuckets.contains(argument)) {
                          argument.setOrder(i);
                          cachedBuckets.add(argument);
                        }
                      }

                    }
                  } // eof action loop
                }
              } // eof phase loop
            }
          } // eof scope iterator
        }
      }

      // Returned whether or not a scan ran; array order follows the HashSet, not the order field.
      return cachedBuckets.toArray();
    }

    // Inputs that are not maps give no rows.
    return null;
  }

  public void setFirstLoad(boolean firstLoad) {
    this.firstLoad = firstLoad;
  }

  /**
   * Replaces the set rather than clearing it, so a set obtained earlier from getCachedBuckets
   * keeps its old contents.
   */
  public void resetCachedBuckets() {
    cachedBuckets = new HashSet<Argument>();
  }

  /**
   * Hands out the field itself, so changes made through it show up in this provider's rows.
   */
  public Set<Argument> getCachedBuckets() {
    return cachedBuckets;
  }

  public Object[] getElements(Object inputElement) {
    // A LazyBlueprint is converted first; a map passed directly goes straight to getChildren.
    if (inputElement instanceof LazyBlueprint)
      inputElement = getTouchPointData((LazyBlueprint) inputElement);
    return getChildren(inputElement);
  }

  public void dispose() {
    // nothing to dispose
  }

  public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    // The notification is queued on the viewer's display with asyncExec, so listeners run on the
    // UI thread after inputChanged has returned.
    viewer.getControl().getDisplay().asyncExec(new Runnable() {

      public void run() {
        fireNotification(viewer);
      }
    });
  }

  private void fireNotification(Viewer viewer) {
    if (listeners.isEmpty())
      return;
    for (IContentProviderListener cpListener : listeners)
      cpListener.contentChanged(this, viewer);
  }

  private Map<ClientBlueprintRequirementScope, ClientBlueprintTouchpointData> getTouchPointData(
      LazyBlueprint blueprint) {
    Map<ClientBlueprintRequirementScope, ClientBlueprintTouchpointData> touchPoints = new HashMap<ClientBlueprintRequirementScope, ClientBlueprintTouchpointData>();
    // PERSONAL is read before SHARED; each scope keeps one touchpoint, and if a scope holds
    // several OSGi touchpoints the last one found replaces the earlier ones.
    for (ClientBlueprintRequirementScope scope : new ClientBlueprintRequirementScope[] { ClientBlueprintRequirementScope.PERSONAL,
        ClientBlueprintRequirementScope.SHARED }) {
      for (ClientBlueprintRequirement req : blueprint.getRequirementsByScope(scope)) {
        switch (scope) {
        case PERSONAL:
          if (req instanceof ClientBlueprintTouchpointData) {
            ClientBlueprintTouchpointData p2data = (ClientBlueprintTouchpointData) req;
            // Only touchpoints whose type equals the OSGi p2 type, ignoring case, are kept.
            if (p2data.getTouchpointType().equalsIgnoreCase("org.eclipse.equinox.p2.osgi"))
              touchPoints.put(ClientBlueprintRequirementScope.PERSONAL, p2data);
          }
          break;
        case SHARED:
          if (req instanceof ClientBlueprintTouchpointData) {
            ClientBlueprintTouchpointData p2data = (ClientBlueprintTouchpointData) req;
            if (p2data.getTouchpointType().equalsIgnoreCase("org.eclipse.equinox.p2.osgi"))
              touchPoints.put(ClientBlueprintRequirementScope.SHARED, p2data);
          }
          break;
        // Not reached for the two scopes iterated above.
        default:
          break; // nothing to do
        }
      }
    }
    return touchPoints;
  }

  public void addListener(IContentProviderListener listener) {
    // Set-backed, so registering the same listener twice keeps one entry.
    listeners.add(listener);

  }

  public void removeListener(IContentProviderListener listener) {
    listeners.remove(listener);

  }
}
