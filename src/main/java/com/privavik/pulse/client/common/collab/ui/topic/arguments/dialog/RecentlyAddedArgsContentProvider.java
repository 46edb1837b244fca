/*
 * Supplies each recent-arguments table with the stored values for one type. From a Map input it
 * takes the Properties under the "userProperties" key, and an ArgumentTypeBucket keeps the values
 * whose keys contain that type's fragment, wrapped with their position in sorted key order. Input
 * that is not a Map, or that has no such key, yields null.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class RecentlyAddedArgsContentProvider implements IStructuredContentProvider {
	
	/**
	 * One of "Program Arguments", "VM Arguments" or "Virtual Machine", compared ignoring case; any
	 * other name yields no rows.
	 */
	private String type;

	public RecentlyAddedArgsContentProvider(String type) {
		this.type = type;
	}

	/**
	 * Builds a fresh bucket on every call, so rows reflect the Properties in the current input.
	 * The key match ignores case, and map keys must be Strings.
	 */
	@Override
	public Object[] getElements(Object element) {
		if (element instanceof Map) {
			Map inputMap = (Map) element;
			for (Iterator iterator = inputMap.keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				if(key.equalsIgnoreCase("userProperties")){
					ArgumentTypeBucket bucket = new ArgumentTypeBucket(type, 0, (Properties)inputMap.get(key));
					return bucket.getChildren().toArray();
				}
				
			}
		
		}
		return null;
	}

	@Override
	public void dispose() {

	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	/**
	 * Groups the wrappers of one type; getElements passes order 0, and order is used only by
	 * compareTo.
	 */
	protected static class ArgumentTypeBucket implements Comparable<ArgumentTypeBucket> {

		protected final String name;
		protected final List<Object> children;
		protected final int order;
		
		public ArgumentTypeBucket(String name, int order, Properties userProp) {
			super();
			this.name = name;
			this.order = order;
			children = setChildren(userProp);
		}

		@Override
		public String toString() {
			return name;
		}

		@Override
		public int compareTo(ArgumentTypeBucket o) {
			return order - o.order;
		}
		
		/**
		 * Keys are sorted by name, then filtered by a case-sensitive substring. E.g. keys
		 * "p.vmArgument.2" and "p.vmArgument.1" give values in order 1, 2, with orders 0 and 1.
		 * Each branch counts order from 0.
		 */
		private List<Object> setChildren(Properties userProp) {
			
			List<Object> listArgs = new ArrayList<Object>();
			if (name.equalsIgnoreCase("program arguments")) {
				int order = 0;
				TreeSet<Object> propertiesNames = new TreeSet<Object>();
				propertiesNames.addAll(userProp.keySet());
				for (Object object : propertiesNames) {
					if (object.toString()
							.contains("programArgument")) {
						RecentlyArgumentWrapper recWrapper = 
								new RecentlyArgumentWrapper(
										userProp.getProperty(object.toString()), name, order);
						listArgs.add(recWrapper);
						order++;
					}
				}
				
				return listArgs;

			} else if (name.equalsIgnoreCase("vm arguments")) {
				TreeSet<Object> propertiesNames = new TreeSet<Object>();
				propertiesNames.addAll(userProp.keySet());
				int order = 0;
				for (Object object : propertiesNames) {
					if (object.toString().contains(
							"vmArgument")) {
						RecentlyArgumentWrapper recWrapper = new
								RecentlyArgumentWrapper(userProp.getProperty(object.toString()), name, order);
						listArgs.add(recWrapper);
						order++;
					}
				}
				return listArgs;

			} else if (name.equalsIgnoreCase("virtual machine")) {
				TreeSet<Object> propertiesNames = new TreeSet<Object>();
				propertiesNames.addAll(userProp.keySet());
				int order = 0;
				for (Object object : propertiesNames) {
					if (object.toString().contains(
							"virtualMachine")) {
						RecentlyArgumentWrapper recWrapper = new
								RecentlyArgumentWrapper(userProp.getProperty(object.toString()), name, order);
						listArgs.add(recWrapper);
						order++;
					}
				}
				return listArgs;
			}
			// Reached only for an unrecognised name, which gives no rows.
			return listArgs;
		}

		public List<Object> getChildren() {
			return children;
		}
		
		
	}

	
	/**
	 * One table row: the stored value, its bucket name (used by the section as the grouping key)
	 * and its position. The initial order of -1 is replaced by the constructor.
	 */
	protected static class RecentlyArgumentWrapper implements Comparable<RecentlyArgumentWrapper>{
		private String argument;
		private String type;
		private int order = -1;
	
		
		
		public RecentlyArgumentWrapper(String argument, String type, int order) {
			super();
			this.argument = argument;
			this.type = type;
			this.order = order;
		}

		public String getArgument() {
			return argument;
		}

		public String getType() {
			return type;
		}

		@Override
		public int compareTo(RecentlyArgumentWrapper o) {
			return order - o.order;
		}

		public int getOrder() {
			return order;
		}
		
		
		
		
	}
	
}
