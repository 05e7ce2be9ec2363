package org.lanvaren.io;

/**
 * Response confirming that the bot classification rules have been reloaded.
 */
public class ReloadBotsActionResponse extends ActionResponse {

	public ReloadBotsActionResponse(){

		// The status is always OK; this response carries no failure state.
		setAction("Lanvaren bot classification rules have been reloaded (hit counters reset)");
		setResponseStatus("OK");
	}
}
