package com.privavik.pulse2.model;

/**
 * Why a user's paid access expires or has expired.
 */
public enum UserEnablementExpiresReason {
	/** The automatic renewal payment failed. */
	AUTORENEWALFAILED,
	/** A manual payment renewal is required. */
	RENEWALNEEDED,
	/** The trial period has ended. */
	TRIALENDED
}
