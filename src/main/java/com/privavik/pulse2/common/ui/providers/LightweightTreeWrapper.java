package com.privavik.pulse2.common.ui.providers;

/**
 * A tree element that wraps a model object (an installable unit, a group of them or an update
 * site) and remembers its parent element in the viewer, so the same model can appear under
 * several parents. Wrappers are equal only to themselves.
 */
public class LightweightTreeWrapper {

	private final Object model;
	private final Object parent;

	/**
	 * @param parent the parent element in the viewer, or null when the wrapper is the input
	 */
	public LightweightTreeWrapper(Object model, Object parent) {
		this.model = model;
		this.parent = parent;
	}

	public Object getModel() {
		return model;
	}

	public Object getParent() {
		return parent;
	}

	/**
	 * The path of the wrapper in the tree, e.g. "site/category/unit".
	 */
	@Override
	public String toString() {
		return parent == null ? String.valueOf(model) : parent + "/" + model; //$NON-NLS-1$
	}
}
