/*
 * Base class for actions that react to selections in a preferences section part. Subclasses supply
 * run, the selection test and error handling. The static helpers find which titled tree viewer in
 * the advanced composite holds the first selected element, by walking its content provider's
 * parent chain and comparing each parent with the viewer's input. The title of that viewer decides
 * where promote or demote may move the element, and the blueprint's modifiable scopes decide it
 * for sections without one of the three known titles. Both helpers give up, returning "" or
 * INVALID, when the part's data view is not an AdvancedPrefsViewComposite.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewer;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.List;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public abstract class AbstractPreferencesAction extends BaseSelectionListenerAction {
	
	/**
	 * Set once in the constructor; it supplies the shell, the data view and the blueprint that
	 * every helper reads.
	 */
	private PreferencesCollaborationSectionPart sectionPart;

	public AbstractPreferencesAction(String text, PreferencesCollaborationSectionPart sectionPart) {
		super(text);
		this.sectionPart = sectionPart;
	}

	public abstract void run();
	protected abstract boolean updateSelection(IStructuredSelection selection);
	protected abstract void genericErrorHandle(Throwable t);
	
	/**
	 * Reaches the shell through the part's contents parent, so it depends on the part having built
	 * its contents.
	 */
	public Shell getShell() {
		return this.sectionPart.getContentsParent().getShell();
	}

	public PreferencesCollaborationSectionPart getSectionPart() {
		return this.sectionPart;
	}

	/**
	 * Promote and demote share one scan and differ only in the Action passed in.
	 */
	public DestinationScope getPromoteDestinationScope(IStructuredSelection structuredSelection) {
		return getDestinationScope(structuredSelection, getSectionPart(), Action.PROMOTE);
	}

	public DestinationScope getDemoteDestinationScope(IStructuredSelection structuredSelection) {
		return getDestinationScope(structuredSelection, getSectionPart(), Action.DEMOTE);
	}

	/**
	 * Only the selection's first element is located, so a mixed selection is judged by that
	 * element alone. Viewers with no input, or without a tree content provider, never count as the
	 * owner.
	 */
	public static final String getSelectionOwnerTitle(
			IStructuredSelection selection,
			PreferencesCollaborationSectionPart part) {
		if (part.getDataViewComposite() == null
				|| !(part.getDataViewComposite() instanceof AdvancedPrefsViewComposite)) {
			return "";
		}

		List<TitledViewer> viewers = ((AdvancedPrefsViewComposite) part
				.getDataViewComposite()).getSections();
		for (TitledViewer viewer : viewers) {
			if (viewer.getInput() == null)
				continue;
			boolean isOwnerViewer = false;
			Object input = viewer.getInput();
			if (viewer.getContentProvider() instanceof ITreeContentProvider) {
				ITreeContentProvider contentProvider = (ITreeContentProvider) viewer.getContentProvider(); 
				Object element = selection.getFirstElement();
				Object parent = null;
				// Only parents are compared, so an element that is itself the input does not mark
				// ownership. A match at any level marks ownership, and the loop still climbs until
				// getParent returns null.
				while ((parent = contentProvider.getParent(element)) != null) {
					if (parent == input) {
						isOwnerViewer = true;
					}
					element = parent;
				}
			}
			if (!isOwnerViewer)
				continue;
			return viewer.getTitle();
		}

		return "";
	}

	/**
	 * Example: demote from "Managed: Shared" gives PERSONAL and from "Managed: Personal" gives
	 * NOTSHARED; promote from personal gives SHARED and from shared gives INVALID. Promote from
	 * the "Not Shared" section returns nothing there, so the scan carries on with later viewers
	 * and otherwise ends at INVALID.
	 */
	private static final DestinationScope getDestinationScope(
			IStructuredSelection selection,
			PreferencesCollaborationSectionPart part, Action action) {
		if (part.getDataViewComposite() == null
				|| !(part.getDataViewComposite() instanceof AdvancedPrefsViewComposite)) {
			return DestinationScope.INVALID;
		}

		List<TitledViewer> viewers = ((AdvancedPrefsViewComposite) part
				.getDataViewComposite()).getSections();
		for (TitledViewer viewer : viewers) {
			if (viewer.getInput() == null)
				continue;
			boolean isOwnerViewer = false;
			Object input = viewer.getInput();
			if (viewer.getContentProvider() instanceof ITreeContentProvider) {
				ITreeContentProvider contentProvider = (ITreeContentProvider) viewer.getContentProvider(); 
				Object element = selection.getFirstElement();
				Object parent = null;
				while ((parent = contentProvider.getParent(element)) != null) {
					if (parent == input) {
						isOwnerViewer = true;
					}
					element = parent;
				}
			}
			if (!isOwnerViewer)
				continue;
			if (Action.DEMOTE == action) {
				if (AdvancedPrefsViewComposite.TITLE_SHARED.equals(viewer
						.getTitle())) {
					return DestinationScope.PERSONAL;
				} else if (AdvancedPrefsViewComposite.TITLE_PERSONAL
						.equals(viewer.getTitle())) {
					return DestinationScope.NOTSHARED;
				} else {
					return DestinationScope.INVALID;
				}
			} else if (Action.PROMOTE == action) {
				if (AdvancedPrefsViewComposite.TITLE_SHARED.equals(viewer
						.getTitle())) {
					return DestinationScope.INVALID;
				} else if (AdvancedPrefsViewComposite.TITLE_PERSONAL
						.equals(viewer.getTitle())) {
					return DestinationScope.SHARED;
				} else if (!AdvancedPrefsViewComposite.TITLE_NOT_SHARED
						.equals(viewer.getTitle())) {
					// Sections with none of the three known titles fall back to the blueprint's
					// default scope.
					ClientBlueprintRequirementScope defaultSharedScope = getDefaultSharingScope(part.getBlueprint());
					if (ClientBlueprintRequirementScope.SHARED == defaultSharedScope) {
						return DestinationScope.SHARED;
					} else if (ClientBlueprintRequirementScope.PERSONAL == defaultSharedScope) {
						return DestinationScope.PERSONAL;
					} else {
						return DestinationScope.INVALID;
					}
				}
			}
		}

		return DestinationScope.INVALID;
	}

	/**
	 * Returns false when the selection is empty or its first element is null. Classes are compared
	 * exactly, so a subclass instance mixed with its parent type gives false.
	 */
	public static boolean isSelectedItemsSameClass(
			IStructuredSelection selectedItems) {
		if (selectedItems.isEmpty())
			return false;
		Class<? extends Object> theClass = null;
		if (selectedItems.getFirstElement() == null)
			return false;
		theClass = selectedItems.getFirstElement().getClass();
		for (Object item : selectedItems.toArray()) {
			if (item.getClass() != theClass)
				return false;
		}
		return true;
	}

	/**
	 * Returns SHARED when the blueprint lets the shared scope be modified and PERSONAL in every
	 * other case.
	 */
	public static ClientBlueprintRequirementScope getDefaultSharingScope(
			LazyBlueprint blueprint) {
		if (blueprint
				.isScopeModifiable(ClientBlueprintRequirementScope.SHARED)) {
			return ClientBlueprintRequirementScope.SHARED;
		}
		return ClientBlueprintRequirementScope.PERSONAL;
	}
	
	private enum Action {
		PROMOTE, DEMOTE;
	}
	
	/**
	 * INVALID tells the caller that the move is not allowed.
	 */
	public enum DestinationScope {
		SHARED, PERSONAL, NOTSHARED, INVALID;
	}
	
	private static Logger logger;
	/**
	 * The logger is created lazily without a lock; a race is harmless because Logger.getLogger
	 * returns the same named logger each time.
	 */
	protected static Logger getLogger() {
		if (logger == null) {
			logger = Logger.getLogger(AbstractPreferencesAction.class.getName());
		}
		return logger;
	}
}
