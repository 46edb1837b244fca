/*
 * Renders table rows for blueprint items whose data is exported preference text. For the first
 * column the icon is chosen by parsing that text and handing a node to the shared tree label
 * provider, which picks the icon from the node's ancestry; other columns stay blank. Elements that
 * are not items get no image and show their toString text.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import java.io.ByteArrayInputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class PreferencesLabelProvider extends LabelProvider implements ITableLabelProvider {
	
	/**
	 * One instance is shared by every provider, and its icon cache is static as well.
	 */
	private static final PreferencesTreeLabelProvider delegate = new PreferencesTreeLabelProvider();
	
	public Image getColumnImage(Object element, int columnIndex) {
		if (element instanceof ClientBlueprintSelectableItem) {
			// Only column 0 carries an icon; the rest return null.
			if (columnIndex > 0) {
				return null;
			}
			ClientBlueprintSelectableItem item = (ClientBlueprintSelectableItem) element;
			try {
				// Assumes the item's data is a String; the bytes use the platform default charset.
				String data = (String)item.getData();
				ByteArrayInputStream fis = new ByteArrayInputStream(data.getBytes());
				IExportedPreferences ePrefs = EclipsePreferencesToolkit.getExportedPreferences(fis);
				String[] instances = ePrefs.childrenNames();
				if (instances.length == 0) {
					// With no child nodes there is nothing to descend into, so the raw data goes
					// to the delegate, which gives the property icon for any non-node input.
					return delegate.getImage(item.getData());
				} else {
					// The icon comes from the first child of the first child node. If that node
					// has no child, the raw data goes to the delegate.
					Preferences instance = ePrefs.node(instances[0]);
					String[]configurations = instance.childrenNames();
					if (configurations.length == 0) {
						return delegate.getImage(item.getData());
					}
					instance = instance.node(configurations[0]);
					return delegate.getImage(instance);
				}
			} catch (CoreException e) {
				// Parse and read errors are printed and then fall through to the raw-data lookup
				// below.
				e.printStackTrace();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
			return delegate.getImage(item.getData());
		}
		return null;
	}
	
	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof ClientBlueprintSelectableItem) {
			if (columnIndex > 0) {
				return "";
			}
			ClientBlueprintSelectableItem item = (ClientBlueprintSelectableItem) element;
			return item.getDescriptiveLabel();
		}
		// Elements other than items show their toString in every column.
		return element.toString();
	}
}
