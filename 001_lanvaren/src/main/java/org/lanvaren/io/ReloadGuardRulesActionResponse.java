package org.lanvaren.io;

/**
 * Response confirming that the guard rules have been reloaded.
 */
public class ReloadGuardRulesActionResponse extends ActionResponse {

	public ReloadGuardRulesActionResponse(){

		// The status is always OK; this response carries no failure state.
		setAction("Lanvaren guard rules have been reloaded (hit counters reset)");
		setResponseStatus("OK");
	}
}
