package com.privavik.pulse2.model.properties;

/**
 * The deployment-wide system override properties. Stateless: any instance is equivalent.
 */
public class SystemOverrideScope extends PropertyScope {

	@Override
	public String toString() {
		return "system override"; //$NON-NLS-1$
	}
}
