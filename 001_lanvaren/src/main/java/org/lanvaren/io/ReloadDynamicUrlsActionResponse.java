package org.lanvaren.io;

/**
 * Response confirming that the dynamic URL patterns have been reloaded.
 */
public class ReloadDynamicUrlsActionResponse extends ActionResponse {

	private int patternCount = 0;   // how many dynamic URL patterns are registered after the reload

	/**
	 * patternCount stays 0 unless setPatternCount is called, so 0 may mean either no patterns or
	 * not set.
	 */
	public ReloadDynamicUrlsActionResponse(){

		setAction("Lanvaren dynamic URL patterns have been reloaded");
		setResponseStatus("OK");
	}

	public int getPatternCount() {
		return patternCount;
	}

	public void setPatternCount(int patternCount) {
		this.patternCount = patternCount;
	}
}
