package com.privavik.pulse2.client.common.provisioning.changes;

/**
 * One change of a group that the user can select or leave out: its data (an available update, a
 * preference, a project set change...), the text shown for it and whether it is selected.
 * Items are equal when they are of the same group and hold equal data.
 */
public class ClientBlueprintSelectableItem {

	/** Whether the change is applied with the others. */
	public static enum ItemState {
		NOTSELECTED,
		SELECTED,
		/** Selected, and another selected change needs it, so it cannot be left out. */
		REQUIRED
	}

	private final ClientBlueprintSelectableGroup group;
	private final Object data;
	private final String descriptiveLabel;
	private volatile ItemState state;

	public ClientBlueprintSelectableItem(ClientBlueprintSelectableGroup group, Object data, String descriptiveLabel,
			ItemState state) {
		this.group = group;
		this.data = data;
		this.descriptiveLabel = descriptiveLabel;
		this.state = state;
	}

	public ClientBlueprintSelectableGroup getGroup() {
		return group;
	}

	public Object getData() {
		return data;
	}

	public String getDescriptiveLabel() {
		return descriptiveLabel;
	}

	public ItemState getState() {
		return state;
	}

	/** Sets the state; callers then tell the group or the pending changes. */
	public void setState(ItemState state) {
		this.state = state;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ClientBlueprintSelectableItem && group == ((ClientBlueprintSelectableItem) other).group
				&& data.equals(((ClientBlueprintSelectableItem) other).data);
	}

	@Override
	public int hashCode() {
		return group.getGroupID().hashCode() * 31 + data.hashCode();
	}

	@Override
	public String toString() {
		return descriptiveLabel;
	}
}
