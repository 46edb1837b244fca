package com.privavik.pulse2.client.common.launcher;

/**
 * The server cannot be reached: its host is unknown, or it gave no public key to encrypt with.
 */
public class DisconnectedException extends Exception {

	private static final long serialVersionUID = 1L;

	public DisconnectedException() {
		super("The server cannot be reached"); //$NON-NLS-1$
	}

	public DisconnectedException(Throwable cause) {
		super("The server cannot be reached", cause); //$NON-NLS-1$
	}
}
