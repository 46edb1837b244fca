package com.privavik.pulse2.model.util;

/**
 * Outcome of a successful password reset, as the server names it in the
 * "password_reset_message" reply attribute. A reset that fails is answered with an error, so
 * every constant here means success: a reply naming no constant is treated as a failure.
 */
public enum PasswordResetMessage {
	/** A new password has been sent to the registered e-mail address. */
	EMAIL_SENT
}
