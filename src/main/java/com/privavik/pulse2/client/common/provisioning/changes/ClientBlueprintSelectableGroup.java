package com.privavik.pulse2.client.common.provisioning.changes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A group of pending changes of a profile (for example "managed.changes": what differs between
 * the profile and its installation, or "software.updates"). The user selects either single items
 * (POPULATED_ITEMLEVEL) or the group as a whole, whose content is computed when asked for
 * (DYNAMIC_GROUPLEVEL). Listeners hear of every change.
 */
public class ClientBlueprintSelectableGroup {

	/** Whether the group as a whole is applied. */
	public static enum GroupState {
		SELECTED,
		NOTSELECTED
	}

	/** How the user selects the group's changes. */
	public static enum GroupType {
		/** Item by item, from the group's items. */
		POPULATED_ITEMLEVEL,
		/** All or none; the changes are computed when asked for. */
		DYNAMIC_GROUPLEVEL
	}

	private final String groupID;
	private final GroupType type;
	private volatile GroupState state;
	private volatile List<ClientBlueprintSelectableItem> items;
	private final List<ISelectableGroupListener> listeners = new CopyOnWriteArrayList<ISelectableGroupListener>();

	/** A group without items (getItems() is null until they are set). */
	public ClientBlueprintSelectableGroup(String groupID, GroupType type, GroupState state) {
		this.groupID = groupID;
		this.type = type;
		this.state = state;
	}

	public String getGroupID() {
		return groupID;
	}

	public GroupType getType() {
		return type;
	}

	public GroupState getState() {
		return state;
	}

	/** Sets the state and tells the listeners (groupUpdated). */
	public void setState(GroupState state) {
		this.state = state;
		for (ISelectableGroupListener listener : listeners)
			listener.groupUpdated(this, null);
	}

	/** The items, or null when none were set. */
	public Collection<ClientBlueprintSelectableItem> getItems() {
		return items;
	}

	/** Replaces the items and tells the listeners (itemsUpdated). */
	public void setItems(Collection<ClientBlueprintSelectableItem> items) {
		this.items = items != null ? Collections.unmodifiableList(new ArrayList<ClientBlueprintSelectableItem>(items)) : null;
		notifyItemsChanged(null);
	}

	/** Tells the listeners that item states were changed directly (itemsUpdated). */
	public void notifyItemsChanged(Object callbackData) {
		for (ISelectableGroupListener listener : listeners)
			listener.itemsUpdated(this, callbackData);
	}

	public void addGroupListener(ISelectableGroupListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeGroupListener(ISelectableGroupListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String toString() {
		return groupID;
	}
}
