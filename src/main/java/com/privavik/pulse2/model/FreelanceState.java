package com.privavik.pulse2.model;

/**
 * State of a user's freelance (team) subscription, as the server reports it.
 */
public enum FreelanceState {
	/** No trial has been started yet; it starts automatically. */
	NEVER,
	/** The subscription is active; the user may add collaborators. */
	ACTIVE,
	/** Access has expired; the UI offers purchase or renewal. */
	EXPIRED,
	/** A private-label user: freelance enforcement does not apply. */
	PRIVATELABEL
}
