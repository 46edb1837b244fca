package com.privavik.pulse2.common.http;

/**
 * Names the hosts that are reached directly, bypassing any proxy.
 */
public interface IDirectHostsContributor {

	/**
	 * Returns true when host is to be reached without a proxy.
	 */
	boolean isDirectHost(String host);
}
