/*
 * Implements "Stop Sharing". For each selected argument with SHARED scope it builds demote updates
 * and sends them as one batch to every registered observer. A configure-phase argument also gets
 * an unconfigure counterpart, and an unconfigure-phase argument gets a configure counterpart,
 * except when the action contains "jvmHome". The selection is filled in by the base class's
 * updateSelection.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog.IArgumentObserver;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.ArrayList;
import java.util.List;

class DemoteAction extends AbstractArgumentSelectionAction {

	public DemoteAction() {
		super("Stop Sharing");
		setImageDescriptor(CommonCollabUIActivator
				.getImageDescriptor("/icons/actions16/Downarrow12.png"));
	}

	@Override
	public void run() {
		this.notifyObservers();

	}

	public void notifyObservers() {
		List<ArgumentUpdate> updateList = new ArrayList<ArgumentUpdate>();
		if (currentSelection != null) {

			for (Argument toDemote : currentSelection) {
				// The scope check ignores letter case. Arguments in any other scope are skipped
				// and add no update.
				if (ClientBlueprintRequirementScope.SHARED.name()
						.equalsIgnoreCase(toDemote.getScope())) {

					// Clearing the flag makes the label show "To ..." for this row. Because it is
					// cleared first, the counterpart arguments built below also copy false.
					toDemote.setFirstLoad(false);
					ArgumentUpdate update = new ArgumentUpdate(
							UpdateType.DEMOTEACTION, toDemote);

					updateList.add(update);
					if (toDemote.getPhase().equals("configure")) {

						// create unconfigure equivilants
						if (!toDemote.getAction().contains("jvmHome")) {

							// The unconfigure action is derived from the configure action text
							// through the base class's key lookup.
							String unconfigureArgumentAction = getAction(toDemote);

							ArgumentUpdate unconfigureUpdate = new ArgumentUpdate(
									UpdateType.DEMOTEACTION, new Argument(unconfigureArgumentAction,
											"unconfigure",
											toDemote.getArgumentType(),
											toDemote.getScope(), toDemote
													.isFirstLoad()));

							// The counterpart takes the source's order, so sorting keeps the pair
							// together.
							unconfigureUpdate.getArgument().setOrder(toDemote.getOrder());

							updateList.add(unconfigureUpdate);
						}
					}

					// replacing unconfigure with configure phase

					if (!toDemote.getAction().contains("jvmHome")
							&& toDemote.getPhase().equals("unconfigure")) {

						ArgumentUpdate configureUpdate = new ArgumentUpdate(
								UpdateType.DEMOTEACTION, new Argument(toDemote
										.getAction(), "configure", toDemote
										.getArgumentType(), toDemote.getScope(),
										toDemote.isFirstLoad()));
						configureUpdate.getArgument().setOrder(toDemote.getOrder());
						updateList.add(configureUpdate);

					}
				}
			}
		}
		for (IArgumentObserver observer : observers) {
			// Observers are not called when nothing was demoted. Otherwise each observer receives
			// the same batch.
			if (!updateList.isEmpty()) {
				observer.update(updateList
						.toArray(new ArgumentUpdate[updateList.size()]));
			}

		}

	}

}
