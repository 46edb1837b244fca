package com.privavik.pulse.client.common.collab.ui.topic.arguments;

import com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog.IArgumentObserver;
import com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog.IArgumentSubject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public abstract class AbstractArgumentSelectionAction extends
		BaseSelectionListenerAction implements IArgumentSubject {

	public List<IArgumentObserver> observers = new ArrayList<IArgumentObserver>();

	public List<Argument> currentSelection = new ArrayList<Argument>();

	protected AbstractArgumentSelectionAction(String text) {
		super(text);
	}

	public void addObserver(IArgumentObserver observer) {
		observers.add(observer);
	}

	public void removeObserver(IArgumentObserver observer) {
		observers.remove(observer);
	}

	public void removeObservers() {
		observers.clear();
	}

	/**
	 * Returns true only when the first selected element is an Argument. Non-Argument elements in a
	 * mixed selection are skipped when currentSelection is filled.
	 */
	protected boolean updateSelection(IStructuredSelection selection) {
		if (selection != null && !selection.isEmpty()) {
			currentSelection = new ArrayList<Argument>();
		}

		for (Object item : selection.toList()) {
			if (item instanceof Argument) {
				currentSelection.add((Argument) item);
			}
		}

		if (selection != null && !selection.isEmpty()
				&& selection.getFirstElement() instanceof Argument) {
			return true;
		}
		return false;
	}

	/**
	 * Takes the text between the last ':' and the last ')' of the action, e.g. "x(a:b:foo)" gives
	 * "foo", unescapes it (getAction escapes it again) and looks up its "unconfigure" key for the
	 * same argument type. The action must contain ')' after its last ':', or substring throws.
	 */
	protected static String getAction(Argument argument) {
		StringBuffer toDisplay = new StringBuffer();
		toDisplay.append(argument.getAction().substring(
				argument.getAction().lastIndexOf(':') + 1,
				argument.getAction().lastIndexOf(')')));

		String key = ArgumentsCollaborationSectionPart.getAction(ArgumentsCollaborationSectionPart
				.unescape(toDisplay.toString().trim()), argument.getArgumentType(), "unconfigure");

		return key;
	}

}
