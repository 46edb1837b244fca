package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A titled section around a TreeViewer. It can be collapsed to its heading.
 */
public class TitledTreeViewer extends TitledViewer {

	/**
	 * @param multi true lets several nodes be selected at once
	 */
	public TitledTreeViewer(Composite parent, FormToolkit toolkit, boolean multi) {
		super(parent, toolkit);
		Tree tree = toolkit.createTree(body, multi ? SWT.MULTI : SWT.SINGLE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 100;
		tree.setLayoutData(data);
		// The tree's height changes once a node has opened or closed, so the holders reflow then.
		tree.addTreeListener(new TreeListener() {
			public void treeExpanded(TreeEvent e) {
				reflowLater();
			}

			public void treeCollapsed(TreeEvent e) {
				reflowLater();
			}
		});
		viewer = new TreeViewer(tree);
	}

	public void addDoubleClickListener(IDoubleClickListener listener) {
		getViewer().addDoubleClickListener(listener);
	}

	/**
	 * True when the tree shows rows after filtering.
	 */
	public boolean hasContents() {
		return !isEmpty();
	}

	/**
	 * Whether the heading offers a twistie. Sections start expandable.
	 */
	public void setExpandable(boolean expandable) {
		heading.setExpandable(expandable);
	}

	@Override
	public void setExpanded(boolean expanded) {
		super.setExpanded(expanded);
	}

	private void reflowLater() {
		control.getDisplay().asyncExec(new Runnable() {
			public void run() {
				fitHeight();
				reflow(viewer.getControl());
			}
		});
	}
}
