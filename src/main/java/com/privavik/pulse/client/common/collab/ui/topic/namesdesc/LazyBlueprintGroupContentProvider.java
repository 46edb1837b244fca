/*
 * Supplies a JFace structured viewer with the blueprint groups of the LazyBlueprintsMonitor given
 * as input, plus two marker objects for "no group" and "add group". On each input change the
 * provider detaches its listener from the old monitor and attaches it to the new one; dispose
 * detaches it too. Group add and remove events schedule an asynchronous viewer refresh on the
 * control's display.
 */
package com.privavik.pulse.client.common.collab.ui.topic.namesdesc;

import com.privavik.pulse.client.contrib.ui.blueprint.ILazyBlueprintsListener;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintGroup;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsAdapter;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class LazyBlueprintGroupContentProvider implements IStructuredContentProvider {

	/**
	 * Sentinels carry no data and are matched by identity (==) in the label provider and
	 * comparator.
	 */
	public static final Object NO_GROUP = new Object(); 
	public static final Object ADD_GROUP = new Object();

	private Viewer viewer;
	private LazyBlueprintsMonitor monitor;
	private ILazyBlueprintsListener listener = createListener();

	public Object[] getElements(Object inputElement) {
		// The set drops duplicate groups and returns elements in no fixed order.
		Set<Object> set = new HashSet<Object>();
		if ( monitor != null )
			set.addAll( monitor.getBlueprintGroups() );
		// With no monitor the result is just these two markers.
		set.add( NO_GROUP );
		set.add( ADD_GROUP );
		return set.toArray();
	}

	public void dispose() {
		viewer = null;
		if ( monitor != null ) {
			monitor.removeListener( listener );
			monitor = null;
		}
		listener = null;
	}

	public void inputChanged( Viewer viewer, Object oldInput, Object newInput ) {
		this.viewer = viewer;
		// Detach before attaching so a replaced monitor can no longer trigger refreshes through
		// this provider.
		if ( monitor != null ) {
			monitor.removeListener( listener );
			monitor = null;
		}
		if ( newInput instanceof LazyBlueprintsMonitor ) {
			monitor = (LazyBlueprintsMonitor) newInput;
			monitor.addListener( listener );
		}
	}
	
	protected void refresh() {
		if ( viewer == null )
			return;

		Control control = viewer.getControl();
		if ( control == null || control.isDisposed() )
			return;
		
		Display display = control.getDisplay();
		if ( display == null || display.isDisposed() )
			return;
		
		// The refresh runs later on the UI thread, where SWT widgets must be touched; run rechecks
		// viewer because dispose may clear it in between.
		display.asyncExec( new Runnable() {

			public void run() {
				if ( viewer == null )
					return;
				viewer.refresh();
			}

		});
	}

	private ILazyBlueprintsListener createListener() {
		return new LazyBlueprintsAdapter() {
			
			@Override
			public void lazyBlueprintGroupAdded(LazyBlueprintGroup group) {
				refresh();
			}
			
			@Override
			public void lazyBlueprintGroupRemoved(LazyBlueprintGroup group) {
				refresh();
			}
		};
	}

}
