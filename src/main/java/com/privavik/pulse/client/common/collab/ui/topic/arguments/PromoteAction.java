/*
 * "Share" action that turns the selected personal arguments into a batch of PROMOTEACTION updates
 * and hands it to every registered observer. Each personal row is sent itself, plus a counterpart
 * in the other phase: a configure row gets an unconfigure row whose action comes from the
 * inherited getAction, and an unconfigure row gets a configure row with the same action text. Both
 * counterparts copy the original's order, and rows whose action mentions jvmHome get none. A
 * selection with no personal rows sends nothing.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog.IArgumentObserver;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.ArrayList;
import java.util.List;

class PromoteAction extends AbstractArgumentSelectionAction {

  public PromoteAction() {
    super("Share");
    setImageDescriptor(CommonCollabUIActivator.getImageDescriptor("/icons/actions16/Uparrow12.png"));
  }

  @Override
  public void run() {
    // Sharing is carried out entirely by the observers receiving the batch.
    notifyObservers();
  }

  public void notifyObservers() {

    List<ArgumentUpdate> updateList = new ArrayList<ArgumentUpdate>();

    if (currentSelection != null) {
      for (Argument a : currentSelection) {
        // Change only Personal Arguments
        if (ClientBlueprintRequirementScope.PERSONAL.name().equalsIgnoreCase(a.getScope())) {

          // Cleared before any update is built, so the counterpart, which copies isFirstLoad, also
          // gets false.
          a.setFirstLoad(false);
          updateList.add(new ArgumentUpdate(UpdateType.PROMOTEACTION, a));

          // UnConfigure the same on the update list as well to reflect in
          // set preview
          if (a.getPhase().equals("configure")) {
            if (!a.getAction().contains("jvmHome")) {
              String unconfigureArgumentAction = getAction(a);
              ArgumentUpdate unconfigureUpdate = new ArgumentUpdate(UpdateType.PROMOTEACTION, new Argument(unconfigureArgumentAction,
                  "unconfigure",
                  a.getArgumentType(),
                  a.getScope(),
                  a.isFirstLoad()));
              // Copying the order keeps the counterpart in the same position when the preview
              // sorts rows.
              unconfigureUpdate.getArgument().setOrder(a.getOrder());
              updateList.add(unconfigureUpdate);
            }
          }
          // Demotion from unconfigure to configure on the preview
          if (!a.getAction().contains("jvmHome") && a.getPhase().equals("unconfigure")) {
            ArgumentUpdate configureUpdate = new ArgumentUpdate(UpdateType.PROMOTEACTION, new Argument(a.getAction(),
                "configure",
                a.getArgumentType(),
                a.getScope(),
                a.isFirstLoad()));
            configureUpdate.getArgument().setOrder(a.getOrder());
            updateList.add(configureUpdate);
          }

        }
      }

    }
    // Notify the updateList in all the observers
    for (IArgumentObserver obs : observers) {
      // An empty batch is never delivered.
      if (!updateList.isEmpty()) {
        obs.update(updateList.toArray(new ArgumentUpdate[updateList.size()]));
      }
    }
  }

}
