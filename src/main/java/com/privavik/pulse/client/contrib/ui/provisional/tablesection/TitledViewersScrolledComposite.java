package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.SharedScrolledComposite;

/**
 * A scrolled stack of titled sections that act as one viewer: input, refresh, selection, open and
 * the context menu reach every section. Sections are created with {@link #getContent()} as their
 * parent and then added. Selecting in one section clears the selection of the others. With an
 * empty message set, sections without rows are hidden and the message shows when none has rows.
 */
public class TitledViewersScrolledComposite extends SharedScrolledComposite {

	private final List<TitledViewer> sections = new ArrayList<TitledViewer>();
	private final ListenerList<ISelectionChangedListener> selectionListeners = new ListenerList<ISelectionChangedListener>();
	private final ListenerList<IOpenListener> openListeners = new ListenerList<IOpenListener>();
	private final Label emptyLabel;
	private String emptyMessage;
	private boolean sortByTitle;
	private Object input;
	private boolean clearingSelection;
	private boolean settingSelection;
	private SelectionChangedEvent pendingSelectionEvent;

	public TitledViewersScrolledComposite(Composite parent, FormToolkit toolkit) {
		super(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		toolkit.adapt(this);
		setExpandHorizontal(true);
		setExpandVertical(true);
		Composite content = toolkit.createComposite(this);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		content.setLayout(layout);
		setContent(content);

		emptyLabel = toolkit.createLabel(content, "", SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		data.widthHint = 100;
		emptyLabel.setLayoutData(data);
		TitledViewer.show(emptyLabel, false);
	}

	/**
	 * Adds a section created in {@link #getContent()}.
	 */
	public void addTitledSection(final TitledViewer section) {
		sections.add(section);
		StructuredViewer viewer = section.getViewer();
		if (viewer != null) {
			viewer.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					sectionSelectionChanged(section, event);
				}
			});
			viewer.addOpenListener(new IOpenListener() {
				public void open(OpenEvent event) {
					for (IOpenListener listener : openListeners) {
						listener.open(event);
					}
				}
			});
			if (getMenu() != null) {
				viewer.getControl().setMenu(getMenu());
			}
		}
		if (sortByTitle) {
			sortSections();
		}
	}

	/**
	 * The sections in the order they were added.
	 */
	public List<TitledViewer> getSections() {
		return sections;
	}

	/**
	 * Hears selection changes of every section.
	 */
	public void addSelectionListener(ISelectionChangedListener listener) {
		selectionListeners.add(listener);
	}

	/**
	 * Hears open requests (double click) of every section.
	 */
	public void addOpenListener(IOpenListener listener) {
		openListeners.add(listener);
	}

	public void setInput(Object input) {
		this.input = input;
		for (TitledViewer section : sections) {
			section.setInput(input);
		}
		if (updateEmptySections()) {
			layoutContent();
		}
	}

	/**
	 * The input last set, or null.
	 */
	public Object getInput() {
		return input;
	}

	public void refresh() {
		for (TitledViewer section : sections) {
			section.refresh();
		}
		if (updateEmptySections()) {
			layoutContent();
		}
	}

	/**
	 * Lays out the sections again from fresh sizes and reflows the scrolling.
	 */
	public void layoutChildren() {
		if (isDisposed()) {
			return;
		}
		updateEmptySections();
		layoutContent();
	}

	private void layoutContent() {
		if (sortByTitle) {
			sortSections();
		}
		((Composite) getContent()).layout(true, true);
		reflow(true);
		// the section and the form around take the new height
		TitledViewer.reflow(this);
	}

	/**
	 * A width hint of SWT.DEFAULT gets the content's own width, not the width that the last reflow
	 * stretched it to: a grid around then still wraps its texts to the width it gives.
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point size = super.computeSize(wHint, hHint, changed);
		if (wHint == SWT.DEFAULT) {
			size.x = computeTrim(0, 0, getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT, changed).x, 0).width;
		}
		return size;
	}

	/**
	 * Text shown when no section has rows; null shows every section, empty or not.
	 */
	public void setEmptyMessage(String message) {
		emptyMessage = message;
		emptyLabel.setText(message == null ? "" : message);
		if (updateEmptySections()) {
			layoutContent();
		}
	}

	/**
	 * true shows the sections ordered by title, ignoring case.
	 */
	public void setSortSectionsByTitle(boolean sortByTitle) {
		this.sortByTitle = sortByTitle;
		if (sortByTitle) {
			sortSections();
		}
	}

	/**
	 * Sets the selection in every section; an empty selection clears them all.
	 */
	public void setSelection(ISelection selection) {
		settingSelection = true;
		pendingSelectionEvent = null;
		try {
			for (TitledViewer section : sections) {
				if (section.getViewer() != null) {
					section.getViewer().setSelection(selection);
				}
			}
		} finally {
			settingSelection = false;
		}
		SelectionChangedEvent event = pendingSelectionEvent;
		pendingSelectionEvent = null;
		if (event != null) {
			for (ISelectionChangedListener listener : selectionListeners) {
				listener.selectionChanged(event);
			}
		}
	}

	/**
	 * The menu is also the context menu of every section's viewer.
	 */
	@Override
	public void setMenu(Menu menu) {
		super.setMenu(menu);
		for (TitledViewer section : sections) {
			if (section.getViewer() != null) {
				section.getViewer().getControl().setMenu(menu);
			}
		}
	}

	private void sectionSelectionChanged(TitledViewer source, SelectionChangedEvent event) {
		if (clearingSelection) {
			return;
		}
		if (settingSelection) {
			if (pendingSelectionEvent == null || pendingSelectionEvent.getSelection().isEmpty()) {
				pendingSelectionEvent = event;
			}
			return;
		}
		if (!event.getSelection().isEmpty()) {
			clearingSelection = true;
			try {
				for (TitledViewer section : sections) {
					if (section != source && section.getViewer() != null) {
						section.getViewer().setSelection(StructuredSelection.EMPTY);
					}
				}
			} finally {
				clearingSelection = false;
			}
		}
		for (ISelectionChangedListener listener : selectionListeners) {
			listener.selectionChanged(event);
		}
	}

	private void sortSections() {
		List<TitledViewer> sorted = new ArrayList<TitledViewer>(sections);
		Collections.sort(sorted, new Comparator<TitledViewer>() {
			public int compare(TitledViewer a, TitledViewer b) {
				String ta = a.getTitle() == null ? "" : a.getTitle();
				String tb = b.getTitle() == null ? "" : b.getTitle();
				return ta.compareToIgnoreCase(tb);
			}
		});
		for (TitledViewer section : sorted) {
			Control c = section.getControl();
			if (!c.isDisposed() && c.getParent() == getContent()) {
				c.moveBelow(null);
			}
		}
	}

	/**
	 * Returns whether a section or the empty message was shown or hidden.
	 */
	private boolean updateEmptySections() {
		if (isDisposed()) {
			return false;
		}
		boolean changed = false;
		boolean allEmpty = true;
		for (TitledViewer section : sections) {
			changed |= section.fitHeight();
			boolean shown = emptyMessage == null || !section.isEmpty();
			allEmpty &= !shown;
			changed |= TitledViewer.show(section.getControl(), shown);
		}
		changed |= TitledViewer.show(emptyLabel, emptyMessage != null && allEmpty);
		return changed;
	}
}
