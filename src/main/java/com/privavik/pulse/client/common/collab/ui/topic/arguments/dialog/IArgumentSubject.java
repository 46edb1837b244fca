/*
 * Registration contract for dialogs that publish argument updates to IArgumentObserver instances.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog;

public interface IArgumentSubject {
	public void addObserver(IArgumentObserver obs);

	public void removeObserver(IArgumentObserver obs);

	public void notifyObservers();

}
