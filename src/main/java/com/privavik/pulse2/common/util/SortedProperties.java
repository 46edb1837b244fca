package com.privavik.pulse2.common.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Properties whose keys, key set and entry set iterate in key order, so that stored output is
 * stable. The returned key and entry sets are sorted read-only copies.
 */
public class SortedProperties extends java.util.Properties {

	private static final long serialVersionUID = 1L;

	private static final Comparator<Object> BY_KEY = Comparator.comparing(String::valueOf);

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(keySet());
	}

	@Override
	public Set<Object> keySet() {
		Set<Object> sorted = new TreeSet<Object>(BY_KEY);
		sorted.addAll(super.keySet());
		return Collections.unmodifiableSet(sorted);
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		Map<Object, Object> sorted = new TreeMap<Object, Object>(BY_KEY);
		for (Map.Entry<Object, Object> entry : super.entrySet())
			sorted.put(entry.getKey(), entry.getValue());
		return Collections.unmodifiableSet(sorted.entrySet());
	}
}
