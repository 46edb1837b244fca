package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import com.privavik.pulse.client.contrib.ui.PulseToolkit;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.SharedScrolledComposite;

/**
 * A titled section around one JFace viewer: a heading (twistie, title, info toggle), the info
 * message (FormText markup, shown while the toggle is pressed) and the body holding the viewer's
 * control. The body carries the data key "titled.viewer" pointing at this section, so content
 * providers can find the section from their viewer. The viewer methods here act on
 * {@link #getViewer()}.
 */
public abstract class TitledViewer {

	final FormToolkit toolkit;
	final Composite control;
	final TitledViewerHeading heading;
	final Composite body;
	/**
	 * Set by the subclass constructors.
	 */
	StructuredViewer viewer;
	private final FormText infoText;
	private String title;
	private String infoMessage;
	private boolean infoShown;
	boolean expanded = true;

	protected TitledViewer(Composite parent, FormToolkit toolkit) {
		this.toolkit = toolkit;
		control = toolkit.createComposite(parent);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 2;
		control.setLayout(layout);
		// fills its place unless the caller lays it out otherwise
		control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		heading = new TitledViewerHeading(this, control, toolkit);
		heading.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		PulseToolkit.getDefault().adaptHeadingLabel(toolkit, heading);

		infoText = toolkit.createFormText(control, false);
		GridData infoData = new GridData(SWT.FILL, SWT.TOP, true, false);
		infoData.widthHint = 100;
		infoText.setLayoutData(infoData);
		show(infoText, false);

		body = toolkit.createComposite(control);
		body.setData("titled.viewer", this);
		GridLayout bodyLayout = new GridLayout();
		// Room for the border the toolkit paints around the viewer's control.
		bodyLayout.marginWidth = 1;
		bodyLayout.marginHeight = 1;
		body.setLayout(bodyLayout);
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		toolkit.paintBordersFor(body);
	}

	public void setTitle(String title) {
		this.title = title;
		heading.setText(title);
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Sets the FormText markup behind the info toggle; null removes the toggle.
	 */
	public void setInfoMessage(String message) {
		infoMessage = message;
		if (message != null) {
			infoText.setText(message, true, false);
		}
		heading.setInfoAvailable(message != null);
		if (message == null && infoShown) {
			showInfo(false);
		}
	}

	/**
	 * Registers an image under a key that the info markup references (an img href or the value
	 * of an image list item).
	 */
	public void setInfoMessageImage(String key, Image image) {
		infoText.setImage(key, image);
		if (infoMessage != null) {
			// Parsed again so that the new image is measured.
			infoText.setText(infoMessage, true, false);
		}
	}

	public void setContentProvider(IStructuredContentProvider provider) {
		getViewer().setContentProvider(provider);
	}

	public IContentProvider getContentProvider() {
		return getViewer().getContentProvider();
	}

	public void setLabelProvider(IBaseLabelProvider provider) {
		getViewer().setLabelProvider(provider);
	}

	public IBaseLabelProvider getLabelProvider() {
		return getViewer().getLabelProvider();
	}

	@SuppressWarnings("deprecation")
	public void setSorter(ViewerSorter sorter) {
		getViewer().setSorter(sorter);
	}

	public void setComparator(ViewerComparator comparator) {
		getViewer().setComparator(comparator);
	}

	public void addFilter(ViewerFilter filter) {
		getViewer().addFilter(filter);
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		getViewer().addSelectionChangedListener(listener);
	}

	/**
	 * The section's outer control, a child of the parent given at construction.
	 */
	public Control getControl() {
		return control;
	}

	public StructuredViewer getViewer() {
		return viewer;
	}

	public void setInput(Object input) {
		getViewer().setInput(input);
		if (fitHeight()) {
			reflow(getViewer().getControl());
		}
	}

	public Object getInput() {
		return getViewer().getInput();
	}

	/**
	 * Rows added or removed (a site that finished loading) change the height.
	 */
	public void refresh() {
		getViewer().refresh();
		if (fitHeight()) {
			reflow(getViewer().getControl());
		}
	}

	/**
	 * Collapsing hides everything below the heading.
	 */
	void setExpanded(boolean expanded) {
		this.expanded = expanded;
		heading.setExpanded(expanded);
		show(body, expanded);
		show(infoText, expanded && infoShown);
		reflow(control);
	}

	void showInfo(boolean shown) {
		infoShown = shown;
		show(infoText, shown && expanded);
		reflow(control);
	}

	/**
	 * GTK measures newly shown rows of a table or tree only later, so the viewer control's height
	 * hint is set from the rows it shows (in a tree, the items whose ancestors are all expanded).
	 * Returns whether the hint changed.
	 */
	boolean fitHeight() {
		Control viewerControl = getViewer() == null ? null : getViewer().getControl();
		if (viewerControl == null || viewerControl.isDisposed() || !(viewerControl.getLayoutData() instanceof GridData)) {
			return false;
		}
		int rows = 0;
		int rowHeight = 0;
		if (viewerControl instanceof Table) {
			rows = ((Table) viewerControl).getItemCount();
			rowHeight = ((Table) viewerControl).getItemHeight();
		} else if (viewerControl instanceof Tree) {
			rows = countShownRows(((Tree) viewerControl).getItems());
			rowHeight = ((Tree) viewerControl).getItemHeight();
		}
		GridData data = (GridData) viewerControl.getLayoutData();
		int before = data.heightHint;
		data.heightHint = rows == 0 ? SWT.DEFAULT : rows * rowHeight;
		return data.heightHint != before;
	}

	private static int countShownRows(TreeItem[] items) {
		int rows = items.length;
		for (TreeItem item : items) {
			if (item.getExpanded()) {
				rows += countShownRows(item.getItems());
			}
		}
		return rows;
	}

	/**
	 * True when the viewer shows no rows (after filtering).
	 */
	boolean isEmpty() {
		Control viewerControl = getViewer() == null ? null : getViewer().getControl();
		if (viewerControl instanceof Table) {
			return ((Table) viewerControl).getItemCount() == 0;
		}
		if (viewerControl instanceof Tree) {
			return ((Tree) viewerControl).getItemCount() == 0;
		}
		return false;
	}

	/**
	 * Shows or hides a control that has GridData, so that a hidden one takes no room. Returns
	 * whether the visibility changed.
	 */
	static boolean show(Control control, boolean visible) {
		Object data = control.getLayoutData();
		if (data instanceof GridData) {
			((GridData) data).exclude = !visible;
		}
		if (control.getVisible() == visible) {
			return false;
		}
		control.setVisible(visible);
		return true;
	}

	/**
	 * Lays out the control's ancestors again and reflows the scrolled composites holding it.
	 */
	static void reflow(Control control) {
		if (control.isDisposed()) {
			return;
		}
		control.getShell().layout(new Control[] { control });
		for (Composite c = control.getParent(); c != null; c = c.getParent()) {
			if (c instanceof SharedScrolledComposite) {
				((SharedScrolledComposite) c).reflow(true);
			}
		}
	}
}
