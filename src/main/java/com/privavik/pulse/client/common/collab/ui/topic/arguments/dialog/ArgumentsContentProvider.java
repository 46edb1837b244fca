/*
 * Supplies the tree for an arguments viewer whose input is a map from names to Properties.
 * Expanding the map builds one group bucket for each userProperties or commonProperties entry.
 * Each group holds three type buckets, and their leaves are the property values whose keys contain
 * that type's internal name. The type buckets from the latest expansion stay in cachedBuckets,
 * where getParent looks up a leaf's bucket; group buckets are never returned as parents.
 */
package com.privavik.pulse.client.common.collab.ui.topic.arguments.dialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

class ArgumentsContentProvider implements ITreeContentProvider {
	
	/**
	 * Group node such as My Arguments or Common Arguments; compareTo ranks groups by order, lowest
	 * first.
	 */
	static class Bucket implements Comparable<Bucket> {

		protected final String name;
		protected final List<Object> children = new ArrayList<Object>();
		protected final int order;

		public Bucket(String name, int order) {
			this.name = name;
			this.order = order;
		}

		@Override
		public String toString() {
			return name;
		}

		public int compareTo(Bucket o) {
			return order - o.order;
		}
		
	}
	
	/**
	 * Type node whose children are copied from the Properties when it is built. Later property
	 * changes show up only after the map is expanded again.
	 */
	static class ArgumentTypeBucket implements Comparable<ArgumentTypeBucket> {

		protected final String name;
		protected final List<Object> children;
		protected final int order;

		public ArgumentTypeBucket(String name, int order, Properties userProperties) {
			this.name = name;
			this.order = order;
			this.children = this.setChildren(userProperties);
		}

		@Override
		public String toString() {
			return name;
		}

		public int compareTo(ArgumentTypeBucket o) {
			return order - o.order;
		}
		
		/**
		 * The bucket name is matched ignoring case and each key by substring, so key
		 * com.privavik.pulse.vmArgument.2 lands under VM Arguments. Values are added in the order
		 * the Properties key set yields them. A name that matches none of the three types gives an
		 * empty list.
		 */
		private List<Object> setChildren(Properties userProperties){
			List<Object> result = new ArrayList<Object>();
			if(this.name.equalsIgnoreCase("program arguments")){
				for (Iterator<Object> iter= userProperties.keySet().iterator(); iter.hasNext();){
					Object key = iter.next();
					if(key.toString().contains("programArgument")){
						result.add(userProperties.getProperty(key.toString()));
					}
				}
			}else if(this.name.equalsIgnoreCase("vm arguments")){
				for (Iterator<Object> iter= userProperties.keySet().iterator(); iter.hasNext();){
					Object key = iter.next();
					if(key.toString().contains("vmArgument")){
						result.add(userProperties.getProperty(key.toString()));
					}
				}
			}else if(this.name.equalsIgnoreCase("virtual machine")){
				for (Iterator<Object> iter= userProperties.keySet().iterator(); iter.hasNext();){
					Object key = iter.next();
					if(key.toString().contains("virtualMachine")){
						result.add(userProperties.getProperty(key.toString()));
					}
				}
			}
			return result;
		}
		
		public List<Object> getChildren(){
			return this.children;
		}
		
	}

	/**
	 * Buckets are replaced on every expansion of a map, so only buckets from the latest
	 * expansion are searchable by getParent.
	 */
	List<ArgumentTypeBucket> cachedBuckets = new ArrayList<ArgumentTypeBucket>();

	@SuppressWarnings("unchecked")
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof Bucket) {
			return ((Bucket) parentElement).children.toArray();
		}
		
		if (parentElement instanceof ArgumentTypeBucket) {
			return ((ArgumentTypeBucket) parentElement).getChildren().toArray();
		}
		
		if (parentElement instanceof Map<?,?>) { // Group children (my arguments, common arguments) 
			List<Bucket> bucketList = new ArrayList<Bucket>();
			// Cleared here and refilled in map key order. When a value appears in both groups,
			// getParent resolves it to whichever group was cached first.
			this.cachedBuckets.clear();
			// Unchecked cast: keys must be Strings and values Properties, or a ClassCastException
			// follows. Keys other than the two names tested below are skipped.
			Map<String,Properties> mapProp = (Map<String,Properties>)parentElement;
			for (Iterator<String> iter= mapProp.keySet().iterator(); iter.hasNext();){
				String key = iter.next();
				// Both known keys build the same three type buckets ranked 0, 1 and 2; only the
				// group name and the group rank differ.
				if(key.equalsIgnoreCase("userProperties")){
					Bucket groupBucket = new Bucket("My Arguments", 0);
					ArgumentTypeBucket programArgs = new ArgumentTypeBucket("Program Arguments", 0, mapProp.get(key));
					ArgumentTypeBucket vmArgs = new ArgumentTypeBucket("VM Arguments", 1, mapProp.get(key));
					ArgumentTypeBucket virtualMachine = new ArgumentTypeBucket("Virtual Machine", 2, mapProp.get(key));
					groupBucket.children.add(programArgs);
					groupBucket.children.add(vmArgs);
					groupBucket.children.add(virtualMachine);
					
					this.cachedBuckets.add(programArgs);
					this.cachedBuckets.add(vmArgs);
					this.cachedBuckets.add(virtualMachine);
					bucketList.add(groupBucket);
				}
				
				if(key.equalsIgnoreCase("commonProperties")){
					Bucket groupBucket = new Bucket("Common Arguments", 1);
					ArgumentTypeBucket programArgs = new ArgumentTypeBucket("Program Arguments", 0, mapProp.get(key));
					ArgumentTypeBucket vmArgs = new ArgumentTypeBucket("VM Arguments", 1, mapProp.get(key));
					ArgumentTypeBucket virtualMachine = new ArgumentTypeBucket("Virtual Machine", 2, mapProp.get(key));
					groupBucket.children.add(programArgs);
					groupBucket.children.add(vmArgs);
					groupBucket.children.add(virtualMachine);
					
					this.cachedBuckets.add(programArgs);
					this.cachedBuckets.add(vmArgs);
					this.cachedBuckets.add(virtualMachine);
					bucketList.add(groupBucket);
				}
				
			}
			return bucketList.toArray();
		}

		// Leaf values and any other element have no children.
		return null;
	}

	/**
	 * Matches a leaf by value and returns the first cached type bucket that contains it. Buckets
	 * and non-string elements get null, and so does a string from an expansion that has since been
	 * replaced.
	 */
	public Object getParent(Object element) {
		String targetElement = element.toString();		
		if(element instanceof String){
			Iterator<ArgumentTypeBucket> iter;
			for (iter = this.cachedBuckets.iterator(); iter.hasNext();){
				ArgumentTypeBucket bk = iter.next();
				if (bk.getChildren().contains(targetElement)){
					return bk;
				}
			}
		}
		return null;
	}

	/**
	 * Empty buckets report no children, so the viewer shows them without an expand control.
	 */
	public boolean hasChildren(Object element) {
		if ((element instanceof Bucket)
				&& (!((Bucket) element).children.isEmpty())) {
			return true;
		}
		
		if ((element instanceof ArgumentTypeBucket)
				&& (!((ArgumentTypeBucket) element).getChildren().isEmpty())) {
			return true;
		}
		
		return false;
	}

	/**
	 * The roots are the group buckets built from the input map.
	 */
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
