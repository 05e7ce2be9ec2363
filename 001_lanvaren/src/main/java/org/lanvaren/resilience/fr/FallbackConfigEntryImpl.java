package org.lanvaren.resilience.fr;

import java.util.regex.Pattern;

/**
 * Holds the compiled URL pattern; it stays null until the setter runs.
 */
public class FallbackConfigEntryImpl extends FallbackConfigEntry{

	private Pattern urlRegexpPattern; // Regular expression corresponding to URL Pattern
	
	// == getters and setters == //
	
	public Pattern getUrlRegexpPattern() {
		return urlRegexpPattern;
	}
	
	public void setUrlRegexpPattern(Pattern urlRegexpPattern) {
		this.urlRegexpPattern = urlRegexpPattern;
	}

}
