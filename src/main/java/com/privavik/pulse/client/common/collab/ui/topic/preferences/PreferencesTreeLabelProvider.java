/*
 * Supplies icons and text for preference-tree elements. Icons come from a static cache filled once
 * when the class initialises. A node's icon is set by its nearest ancestor named "configuration"
 * or "instance", found by walking up through parents; a key or any other non-node gets the
 * property icon. Text is the key string itself or the node's name.
 */
package com.privavik.pulse.client.common.collab.ui.topic.preferences;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class PreferencesTreeLabelProvider extends LabelProvider {

	private enum PropertyImageKey {
		INSTANCE, CONFIGURATION, PROPERTY
	};
	
	/**
	 * Static, so the three images are loaded once and shared by every instance; nothing here
	 * disposes them.
	 */
	private static Map<PropertyImageKey, Image> cache = new HashMap<PropertyImageKey, Image>();
	
	static {
		cache.put(PropertyImageKey.INSTANCE, 
			CommonCollabUIActivator.getImage("/icons/model16/project-generic.png"));
		cache.put(PropertyImageKey.CONFIGURATION, 
			CommonCollabUIActivator.getImage("/icons/model16/workingset-generic.png"));
		cache.put(PropertyImageKey.PROPERTY, 
			CommonCollabUIActivator.getImage("/icons/model16/settings.png"));
	}
	
	public Image getImage(Object element) {
		
		if (element instanceof IEclipsePreferences) {
			IEclipsePreferences preferences = (IEclipsePreferences) element;
			// Reaching the root without a match returns null, so nodes outside any such ancestor
			// show no icon.
			if(preferences.parent() == null) {
				return null;
			}
			// Names are compared in lower case: for /instance/org.a the parent "instance" gives
			// the INSTANCE icon, while for /instance/org.a/configuration/x the parent
			// "configuration" matches first.
			if(preferences.parent().name().toLowerCase().equals(PropertyImageKey.CONFIGURATION.name().toLowerCase())) {
				return cache.get(PropertyImageKey.CONFIGURATION);
			} 
			else if(preferences.parent().name().toLowerCase().equals(PropertyImageKey.INSTANCE.name().toLowerCase())){
				return cache.get(PropertyImageKey.INSTANCE);
			}
			else return getImage(preferences.parent());
		}
		/*
		 * assume key level (i.e. property), might be a better way
		 */
		else return cache.get(PropertyImageKey.PROPERTY);
	}

	public String getText(Object element) {
		// Keys arrive from the content provider as strings and are shown as they are.
		if (element instanceof String) {
			return (String) element;
		}
		if (element instanceof IEclipsePreferences) {
			IEclipsePreferences node = (IEclipsePreferences) element;
			return node.name();
		}
		// Fixed text for any element that is neither a key nor a node.
		return "not implemented";
	}

	public boolean isLabelProperty(Object element, String property) {
		
		// Returning true makes the viewer relabel strings and nodes on any property change.
		if (element instanceof String) {
			return true;
		}
		
		if (element instanceof IEclipsePreferences) {
			return true;
		}
		return false;
	}

}
