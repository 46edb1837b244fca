package com.privavik.pulse2.client.services;

/**
 * A request that needs its own time limit for the server's answer, for example a large upload.
 */
public interface IResponseTimeoutProvider {

	/**
	 * The time in milliseconds to wait for the answer.
	 */
	int getResponseTimeout();
}
