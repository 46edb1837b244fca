/*
 * "Remove" action that turns every selected argument, whatever its scope, into REMOVEACTION
 * updates and passes the whole batch to each observer. Each row is sent as it is together with a
 * counterpart in the opposite phase, built by rewriting its action text: a configure row gets the
 * matching remove action or clearVM(), an unconfigure row the matching add action or setVM.
 * Counterparts are built for every kind, including the virtual machine, and their order is not set
 * here. Nothing is sent when the selection is empty.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog.IArgumentObserver;

import java.util.ArrayList;
import java.util.List;

class RemoveAction extends AbstractArgumentSelectionAction {

  public RemoveAction() {
    super("Remove");
    setImageDescriptor(CommonCollabUIActivator.getImageDescriptor("/icons/actions16/Cancel12.png"));
  }

  @Override
  public void run() {
    notifyObservers();
  }

  public void notifyObservers() {

    List<ArgumentUpdate> updateList = new ArrayList<ArgumentUpdate>();

    if (currentSelection != null) {
      for (Argument a : currentSelection) {
        // Cleared first so the counterpart, which copies isFirstLoad, is built with false as well.
        a.setFirstLoad(false);
        updateList.add(new ArgumentUpdate(UpdateType.REMOVEACTION, a));

        // UnConfigure the same on the update list as well to reflect in
        // set preview
        if (a.getPhase().equals("configure")) {
          // Create unconfigure equivalent for the argument
          String unconfigureArgumentAction = getUnconfigureAction(a);
          updateList.add(new ArgumentUpdate(UpdateType.REMOVEACTION, new Argument(unconfigureArgumentAction,
              "unconfigure",
              a.getArgumentType(),
              a.getScope(),
              a.isFirstLoad())));
        }
        // Demotion from unconfigure to configure on the preview
        if (a.getPhase().equals("unconfigure")) {
          String configureArgumentAction = getConfigureAction(a);
          updateList.add(new ArgumentUpdate(UpdateType.REMOVEACTION, new Argument(configureArgumentAction,
              "configure",
              a.getArgumentType(),
              a.getScope(),
              a.isFirstLoad())));
        }

      }
    }
    // Notify the updateList in all the observers
    for (IArgumentObserver obs : observers) {
      if (!updateList.isEmpty()) {
        obs.update(updateList.toArray(new ArgumentUpdate[updateList.size()]));
      }
    }
  }

  /**
   * Keeps the text after the last ':' minus the final character, then wraps it:
   * addJvmArg(jvmArg:-Xmx512m) gives -Xmx512m and then removeJvmArg(jvmArg:-Xmx512m). Type names
   * are compared ignoring case, and a type matching none of the three returns the bare value.
   */
  private String getUnconfigureAction(Argument argument) {
    String unconfigureVMArgAction = argument.getAction().substring(argument.getAction().lastIndexOf(":") + 1,
        argument.getAction().length() - 1);

    if (argument.getArgumentType().equalsIgnoreCase("vm argument")) {
      unconfigureVMArgAction = "removeJvmArg(jvmArg:" + unconfigureVMArgAction + ")";
    }
    if (argument.getArgumentType().equalsIgnoreCase("program argument")) {
      unconfigureVMArgAction = "removeProgramArg(programArg:" + unconfigureVMArgAction + ")";
    }
    if (argument.getArgumentType().equalsIgnoreCase("virtual machine")) {
      // The VM counterpart ignores the extracted value; clearing needs no path.
      unconfigureVMArgAction = "clearVM()";
    }
    return unconfigureVMArgAction;
  }

  /**
   * Inverse of getUnconfigureAction: removeProgramArg(programArg:-clean) becomes
   * addProgramArg(programArg:-clean), and a virtual-machine value is wrapped as
   * setVM(jvmHome:value).
   */
  private String getConfigureAction(Argument argument) {
    String unconfigureVMArgAction = argument.getAction().substring(argument.getAction().lastIndexOf(":") + 1,
        argument.getAction().length() - 1);

    if (argument.getArgumentType().equalsIgnoreCase("vm argument")) {
      unconfigureVMArgAction = "addJvmArg(jvmArg:" + unconfigureVMArgAction + ")";
    }
    if (argument.getArgumentType().equalsIgnoreCase("program argument")) {
      unconfigureVMArgAction = "addProgramArg(programArg:" + unconfigureVMArgAction + ")";
    }
    if (argument.getArgumentType().equalsIgnoreCase("virtual machine")) {
      unconfigureVMArgAction = "setVM(jvmHome:" + unconfigureVMArgAction + ")";
    }
    return unconfigureVMArgAction;

  }

}
