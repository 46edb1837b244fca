package com.privavik.pulse2.client.common;

import com.privavik.pulse2.common.http.CommunicationsServices;

/**
 * Whether the client is online, as its last exchange with the server showed.
 */
public class OnlineStatusService {

	private OnlineStatusService() {
	}

	/**
	 * Returns true when the last exchange with the server reached it (any answer counts); false
	 * when it failed, or when there was none yet.
	 */
	public static boolean wasRecentlyOnline() {
		return CommunicationsServices.getLastExchangeTime() != 0 && CommunicationsServices.didLastExchangeReachServer();
	}
}
