/*
 * Callback that receives the batch of argument updates produced by one dialog action.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog;

import com.privavik.pulse.client.common.collab.ui.topic.arguments.ArgumentUpdate;

public interface IArgumentObserver {
	public void update(ArgumentUpdate[] argsUpdates);

}
