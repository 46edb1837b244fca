package com.privavik.pulse2.common.ui.providers;

/**
 * A category node that the repository does not define, such as "Uncategorized" for the units of
 * a site that no category lists. Its children are set once they are known.
 */
public class CustomUpdateSiteCategory {

	private final String name;
	private final Object parent;
	private Object[] children;

	/**
	 * @param parent the update site element (or library folder) the category belongs to
	 */
	public CustomUpdateSiteCategory(String name, Object parent) {
		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public Object getParent() {
		return parent;
	}

	/**
	 * Null until {@link #setChildren(Object[])} is called.
	 */
	public Object[] getChildren() {
		return children;
	}

	public void setChildren(Object[] children) {
		this.children = children;
	}

	/**
	 * The path of the category in the tree, e.g. "site/Uncategorized".
	 */
	@Override
	public String toString() {
		return parent + "/" + name; //$NON-NLS-1$
	}
}
