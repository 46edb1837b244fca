/*
 * Finds the product-components contribution that applies to a blueprint by scanning the extensions
 * of one Eclipse extension point in registry order. Each contribution's "class" is instantiated
 * and asked isEnabledForBlueprint, and the first that agrees is returned; null means none did.
 */
package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.software.IProductComponentsProvider;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class ProductComponentsProviderService {

	private static final String EXTENSION_POINT_ID = "com.privavik.pulse.client.contrib.ui.productComponents";

	private static Logger logger;

	public static IProductComponentsProvider getEnabledExtension(LazyBlueprint blueprint)
			throws CoreException {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] elements = registry
				.getConfigurationElementsFor(EXTENSION_POINT_ID);

		for (IConfigurationElement configurationElement : elements) {
			// A new instance is created for each element on every call; a CoreException from it
			// ends the scan and reaches the caller.
			Object extension = configurationElement
					.createExecutableExtension("class");
			// Objects of another type are logged and skipped, so one bad contribution does not
			// stop the search.
			if (!(extension instanceof IProductComponentsProvider)) {
				String text = MessageFormat
						.format("Unable to cast extension point  candidate '{0}' as '{1}'",
								configurationElement.getNamespaceIdentifier(),
								IConfigurationElement.class.getName());
				getLogger().log(Level.SEVERE, text,
						new ClassCastException(text));
				continue;
			}
			IProductComponentsProvider candidate = (IProductComponentsProvider) extension;
			
			if (candidate.isEnabledForBlueprint(blueprint)) {
				return candidate;
			}
		}
		return null;
	}

	private static Logger getLogger() {
		// Created on first use and kept in the static field.
		if (logger == null) {
			logger = Logger.getLogger(ProductComponentsProviderService.class
					.getName());
		}
		return logger;
	}

}
