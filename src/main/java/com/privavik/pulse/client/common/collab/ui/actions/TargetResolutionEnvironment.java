/*
 * Reads a resolve-options filter and a list of named target choices for one id from properties,
 * looking first on the blueprint and then in the given scope. Keys hang off OPTIONS_PREFIX
 * followed by the id and a dot. For id env, the filter key ends in .env.filter, and choice a reads
 * keys ending in .env.choice.a.target and .env.choice.a.name.
 */
package com.privavik.pulse.client.common.collab.ui.actions;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.EnvironmentChoice;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TargetResolutionEnvironment {
	private static final String OPTIONS_PREFIX = "com.privavik.pulse.common.blueprint.resolve.options"; //$NON-NLS-1$
	
	private String filter;
	private List<EnvironmentChoice> choices = new ArrayList<EnvironmentChoice>();
	
	public TargetResolutionEnvironment(ClientBlueprintProperties props, PropertyScope scope, String id) {
		String key = OPTIONS_PREFIX + "." + id + "."; //$NON-NLS-1$ //$NON-NLS-2$
		filter = getProperty(props, scope, key + "filter"); //$NON-NLS-1$
		String choicesstring = getProperty(props, scope, key + "choices"); //$NON-NLS-1$
		// With no choices property the list stays empty, and filter may be null as well.
		if (choicesstring == null)
			return;
		// Ids are not trimmed, so a, b gives a second id with a leading space; a choice that lacks
		// its target or its name is skipped.
		for(String choiceid:choicesstring.split(",")) { //$NON-NLS-1$
			String ckey = key + "choice." + choiceid + "."; //$NON-NLS-1$ //$NON-NLS-2$
			String target = getProperty(props, scope, ckey + "target"); //$NON-NLS-1$
			String name = getProperty(props, scope, ckey + "name"); //$NON-NLS-1$
			if (target == null ||
				name == null) continue;
			choices.add(new EnvironmentChoice(target, name));
		}
	}
	
	private String getProperty(ClientBlueprintProperties props, PropertyScope scope, String key) {
		// A blueprint value wins, and the delegating service is asked only when that value is
		// absent; a miss in both is logged as a warning and returned as null.
		String value = props.getProperty(key);
		if (value == null)
			value = DelegatingPropertyService.getInstance().getStringProperty(key, scope, null);
		if (value == null)
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not find {0} in scope {1} or on the blueprint", new Object[]{key, scope}); //$NON-NLS-1$
		return value;
	}
	
	public String getFilter() {
		return filter;
	}
	
	public List<EnvironmentChoice> getChoices() {
		return choices;
	}
	
	

}
