package com.privavik.pulse.client.contrib.ui.blueprint;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The collaboration topics contributed to the extension point {@value #EXTENSION_POINT_ID}
 * (elements <code>topic</code> with the attributes <code>id</code> and <code>class</code>). They
 * are created once, on the first call, and kept.
 */
public class CollaborationTopicContributorService {

	public static final String EXTENSION_POINT_ID = "com.privavik.pulse.client.contrib.ui.collaborationTopics"; //$NON-NLS-1$

	/** By id, in registry order; null until read. */
	private static Map<String, ICollaborationTopicContributor> contributors;

	/**
	 * All topics, in a new set the caller may keep. (CoreException is part of the contract;
	 * topics that fail to load are left out instead.)
	 */
	public static Collection<ICollaborationTopicContributor> getCollaborationTopics() throws CoreException {
		return new LinkedHashSet<ICollaborationTopicContributor>(getContributors().values());
	}

	/** The topic of the id (a pending-changes group id), or null if there is none. */
	public static ICollaborationTopicContributor getCollaborationTopicContributor(String contributorId)
			throws CoreException {
		return getContributors().get(contributorId);
	}

	/**
	 * Creates the contributions the first time. One that cannot be created, or is of the wrong
	 * type, is logged and left out; the other topics stay available.
	 */
	private static synchronized Map<String, ICollaborationTopicContributor> getContributors() {
		if (contributors != null)
			return contributors;
		Map<String, ICollaborationTopicContributor> read = new LinkedHashMap<String, ICollaborationTopicContributor>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(
				EXTENSION_POINT_ID)) {
			Object candidate;
			try {
				candidate = element.createExecutableExtension("class"); //$NON-NLS-1$
			} catch (CoreException e) {
				Logger.getLogger(CollaborationTopicContributorService.class.getName()).log(Level.SEVERE,
						"Could not create collaboration topic " + element.getAttribute("id"), e); //$NON-NLS-1$
				continue;
			}
			if (!(candidate instanceof ICollaborationTopicContributor)) {
				Logger.getLogger(CollaborationTopicContributorService.class.getName()).severe(
						MessageFormat.format("Collaboration topic ''{0}'' of ''{1}'' is not a {2}",
								element.getAttribute("id"), element.getNamespaceIdentifier(), //$NON-NLS-1$
								ICollaborationTopicContributor.class.getName()));
				continue;
			}
			ICollaborationTopicContributor contributor = (ICollaborationTopicContributor) candidate;
			read.put(contributor.getId(), contributor);
		}
		contributors = read;
		return contributors;
	}
}
