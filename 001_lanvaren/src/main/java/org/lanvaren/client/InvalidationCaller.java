/*
 * Runs one cache invalidation against a single client as a Callable task and pairs that client's
 * URL with its reply.
 */
package org.lanvaren.client;

import java.util.concurrent.Callable;

class InvalidationCaller implements Callable<InvalidationResponse> {
	
	private LanvaRenClient fcClient;
	private String filter;

	public InvalidationCaller(LanvaRenClient fcClient, String filter) {
		this.fcClient = fcClient;
		this.filter = filter;
	}

	@Override
	public InvalidationResponse call() throws Exception {
		// A null filter clears the client's whole cache instead of removing entries by filter.
		final String resp = null == filter ? fcClient.removeFromCacheAll() : fcClient.removeFromCache(filter);
		return new InvalidationResponse(fcClient.getLanvaRenURL(), resp);
	}
}
