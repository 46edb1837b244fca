package com.privavik.pulse2.common.ui.providers;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Stands for several category units that share one localized name (for example the same category
 * published by several builds), shown as one node.
 */
public class GroupedInstallableUnitHolder {

	private final Set<IInstallableUnit> items;

	/**
	 * @param items one or more units
	 */
	public GroupedInstallableUnitHolder(Set<IInstallableUnit> items) {
		// Sorted by id and version, so getAnyItem and toString do not depend on hash order.
		this.items = Collections.unmodifiableSet(new TreeSet<IInstallableUnit>(items));
	}

	public Collection<IInstallableUnit> getUnmodifiableItems() {
		return items;
	}

	/**
	 * Returns one of the units; a group is represented by any one of its items.
	 */
	public Object getAnyItem() {
		return items.iterator().next();
	}

	/**
	 * The units' strings, e.g. "[a.category 1.0.0, a.category 1.1.0]".
	 */
	@Override
	public String toString() {
		return items.toString();
	}
}
