package com.privavik.pulse2.model;

/**
 * Kind of content a blueprint workspace configuration holds.
 */
public enum SystemConfigurationType {
	/** A team project set. */
	TEAMPROJECTSET,
	/** Shared workspace preferences. */
	WORKSPACESETTINGS
}
