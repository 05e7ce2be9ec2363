package org.lanvaren.resilience.fr;

/**
 * One line of fallbacks.conf: {@code <url regex> <file> [init url]}.
 */
public class FallbackConfigEntry {

	private String urlPattern; // regular expression the request URL is matched against
	private String file; // the fallback page, a path relative to the conf folder
	private String initUrl; // when set, fetched at init to fill the page; null otherwise

	// == getters and setters == //

	public String getUrlPattern() {
		return urlPattern;
	}

	public void setUrlPattern(String urlPattern) {
		this.urlPattern = urlPattern;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getInitUrl() {
		return initUrl;
	}

	public void setInitUrl(String initUrl) {
		this.initUrl = initUrl;
	}

}
