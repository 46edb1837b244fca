package com.privavik.pulse2.common.ui;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Images configured by property: the value of an image key, for example
 * "com.privavik.pulse.explorer.image.user", is the path of the image in the plug-in, for example
 * "/icons/properties/user.png".
 */
public class CommonUIActivator {

	/**
	 * Returns the shared image configured under key in scope, or null when the key has no value.
	 * The plug-in's image registry owns the image; callers must not dispose it.
	 */
	public static Image getImage(PropertyScope scope, String key) {
		String path = PropertyServices.getStringProperty(key, scope);
		return path == null ? null : CommonCollabUIActivator.getImage(path);
	}

	/**
	 * Returns the descriptor of the image configured under key in scope, or null when the key
	 * has no value.
	 */
	public static ImageDescriptor getImageDescriptor(PropertyScope scope, String key) {
		String path = PropertyServices.getStringProperty(key, scope);
		return path == null ? null : CommonCollabUIActivator.getImageDescriptor(path);
	}
}
