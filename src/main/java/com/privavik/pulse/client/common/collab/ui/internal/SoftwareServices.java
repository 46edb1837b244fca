/*
 * Builds personal-scope requirements for a catalog software item and checks which software or
 * capability requirements a blueprint already holds. addSoftwareToBlueprint starts a batch with a
 * required-software entry for the new item. It adds a related-software entry for each chosen
 * capability and a required-software entry for each chosen extra item, skipping any that the
 * containsSoftware checks find in the blueprint's merged requirements. It then hands the whole
 * batch to the blueprint in a single call. The two scope checks read only one scope's requirements
 * instead of the merged set.
 */
package com.privavik.pulse.client.common.collab.ui.internal;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class SoftwareServices {  

  /**
   * Either array may be null. Any element of the wrong class throws ClassCastException before the
   * blueprint is changed, because nothing is added until the final call. The new item's own entry
   * is queued without a duplicate check.
   */
  public static void addSoftwareToBlueprint(LazyBlueprint blueprint,
      ClientCatalogSoftware newSw, Object[] capsToAdd, Object[] softwareToAdd)
      throws Exception {

    List<ClientBlueprintRequirement> requirementsToAdd = new ArrayList<ClientBlueprintRequirement>();

    ClientBlueprintRequiredSoftware addSw = new ClientBlueprintRequiredSoftware();
    addSw.setCatalogSoftwareID(newSw.getID());
    requirementsToAdd.add(addSw);

    if (capsToAdd != null) {
      for (int i = 0; i < capsToAdd.length; i++) {
        ClientCatalogSoftwareRequiredCapability item = (ClientCatalogSoftwareRequiredCapability) capsToAdd[i];
        // A capability counts as present only for the new item's ID. For example, a capability
        // with namespace n and name x that is already recorded under another software ID is still
        // added here.
        if (!containsSoftware(item, newSw, blueprint)) {
          ClientBlueprintRelatedSoftware cap = new ClientBlueprintRelatedSoftware();
          cap.setCatalogSoftwareID(newSw.getID());
          cap.setName(item.getName());
          cap.setNamespace(item.getNamespace());
          requirementsToAdd.add(cap);
        }
      }
    }
    if (softwareToAdd != null) {
      for (int i = 0; i < softwareToAdd.length; i++) {
        ClientCatalogSoftware item = (ClientCatalogSoftware) softwareToAdd[i];
        if (!containsSoftware(item, blueprint)) {
          ClientBlueprintRequiredSoftware sw = new ClientBlueprintRequiredSoftware();
          sw.setCatalogSoftwareID(item.getID());
          requirementsToAdd.add(sw);
        }
      }
    }   
   
    // Every queued entry goes to PERSONAL scope, whatever scope any matching entry found by the
    // checks came from.
    blueprint.addRequirements(ClientBlueprintRequirementScope.PERSONAL,
        requirementsToAdd);

  }
 

  /**
   * Scans all scopes through getMergedRequirements and returns true at the first required-software
   * entry whose catalog ID equals the item's ID. An empty requirement list gives false.
   */
  public static boolean containsSoftware(ClientCatalogSoftware software,
      LazyBlueprint blueprint) {   
    for (ClientBlueprintRequirement cbr : blueprint.getMergedRequirements()) {
      if (cbr instanceof ClientBlueprintRequiredSoftware) {
        ClientBlueprintRequiredSoftware cbrs = (ClientBlueprintRequiredSoftware) cbr;
        if (cbrs.getCatalogSoftwareID() == software.getID()) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * A match needs all three values at once: the same catalog software ID, an equal namespace and
   * an equal name. Only related-software entries are compared.
   */
  public static boolean containsSoftware(ClientCatalogSoftwareRequiredCapability cap,
      ClientCatalogSoftware software, LazyBlueprint blueprint) {
    String namespace = cap.getNamespace();
    String name = cap.getName();
    
    for (ClientBlueprintRequirement cbr : blueprint.getMergedRequirements()) {
      if (cbr instanceof ClientBlueprintRelatedSoftware) {
        ClientBlueprintRelatedSoftware cbrs = (ClientBlueprintRelatedSoftware) cbr;
        if (cbrs.getCatalogSoftwareID() == software.getID() && cbrs.getNamespace().equals(namespace) && cbrs.getName().equals(name)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Same test as the two-argument containsSoftware, limited to the requirements of the given
   * scope.
   */
  public static boolean containsSoftwareAtScope(
      ClientCatalogSoftware software, ClientBlueprintRequirementScope scope, LazyBlueprint blueprint) {
    for (ClientBlueprintRequirement cbr : blueprint.getRequirementsByScope(scope)) {
      if (cbr instanceof ClientBlueprintRequiredSoftware) {
        ClientBlueprintRequiredSoftware cbrs = (ClientBlueprintRequiredSoftware) cbr;
        if (software.getID() == cbrs.getCatalogSoftwareID()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Matches the unit's ID against the name of required-capability entries in the scope. The
   * namespace is not compared.
   */
  public static boolean containsIUAtScope(IInstallableUnit unit,
      ClientBlueprintRequirementScope scope, LazyBlueprint blueprint) {
    for (ClientBlueprintRequirement cbr : blueprint.getRequirementsByScope(scope)) {
      if (cbr instanceof ClientBlueprintRequiredCapability) {
        ClientBlueprintRequiredCapability rc = (ClientBlueprintRequiredCapability) cbr;
        if (unit.getId().equals(rc.getName())) {
          return true;
        }
      }
    }
    return false;
  }
 

}
