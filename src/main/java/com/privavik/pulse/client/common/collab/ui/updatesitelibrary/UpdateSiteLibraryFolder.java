package com.privavik.pulse.client.common.collab.ui.updatesitelibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of the update-site library: a named folder of other folders, or a named update site.
 */
public class UpdateSiteLibraryFolder {

	private final String name;
	private final UpdateSiteLibraryFolder parent;
	private final NamedUpdateSite updateSite;
	private final List<UpdateSiteLibraryFolder> children = new ArrayList<UpdateSiteLibraryFolder>();

	/**
	 * @param parent the enclosing folder, or null for a library
	 * @param updateSite the site this node stands for, or null for a plain folder
	 */
	public UpdateSiteLibraryFolder(String name, UpdateSiteLibraryFolder parent, NamedUpdateSite updateSite) {
		this.name = name;
		this.parent = parent;
		this.updateSite = updateSite;
		if (parent != null)
			parent.children.add(this);
	}

	public String getName() {
		return name;
	}

	public UpdateSiteLibraryFolder getParent() {
		return parent;
	}

	public NamedUpdateSite getUpdateSite() {
		return updateSite;
	}

	public boolean hasUpdateSite() {
		return updateSite != null;
	}

	public List<UpdateSiteLibraryFolder> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/**
	 * The path of the node in the library, e.g. "Library/Tools/Example Site".
	 */
	@Override
	public String toString() {
		return parent == null ? name : parent + "/" + name; //$NON-NLS-1$
	}
}
