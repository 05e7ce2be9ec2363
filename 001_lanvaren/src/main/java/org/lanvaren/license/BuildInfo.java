package org.lanvaren.license;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The version / release date stamped into the jar at build time (/org/lanvaren/build-info.properties).
 * current() reads it once from the classpath and is immutable thereafter.
 *
 * The build-info.properties file may be absent (or unreadable); then the version is "unknown" and the
 * release date is null, without failing.
 */
public final class BuildInfo {

	private static final Logger logger = LoggerFactory.getLogger(BuildInfo.class);
	static final String RESOURCE = "/org/lanvaren/build-info.properties";

	public static final String UNKNOWN_VERSION = "unknown";

	/**
	 * Must stay below logger, since static fields initialise in order and load() logs; load()
	 * catches every failure, so class initialisation never fails here.
	 */
	private static final BuildInfo CURRENT = load();

	private final String version;
	private final LocalDate releaseDate;

	BuildInfo(String version, LocalDate releaseDate) {

		// Null or blank becomes "unknown" and other values are trimmed, so getVersion() never
		// returns null; " 1.2 " gives "1.2".
		this.version = (null == version || version.isBlank()) ? UNKNOWN_VERSION : version.trim();
		this.releaseDate = releaseDate;
	}

	public static BuildInfo current(){

		return CURRENT;
	}

	/** The jar version, or "unknown" when build-info.properties is missing or has no version. */
	public String getVersion(){

		return version;
	}

	/** The build's release date, or null when absent/unparseable. */
	public LocalDate getReleaseDate(){

		return releaseDate;
	}

	private static BuildInfo load(){

		// Closing the stream can also throw; the catch below covers that along with load() errors.
		try (InputStream in = BuildInfo.class.getResourceAsStream(RESOURCE)) {

			if(null == in){

				logger.info("No {} on the classpath - version and release date are unknown (an IDE build that skipped the Gradle resource step?)", RESOURCE);
				return new BuildInfo(null, null);
			}

			Properties props = new Properties();
			props.load(in);
			return new BuildInfo(props.getProperty("version"), parseDate(props.getProperty("release-date")));

		} catch (Exception e) {

			logger.warn("Can't read {} - version and release date are unknown", RESOURCE, e);
			return new BuildInfo(null, null);
		}
	}

	/** ISO yyyy-MM-dd; anything else is logged and treated as absent. */
	private static LocalDate parseDate(String value){

		if(null == value || value.isBlank()) return null;

		try {
			return LocalDate.parse(value.trim());
		} catch (DateTimeParseException e) {
			logger.warn("build-info release-date '{}' is not yyyy-MM-dd - treated as unknown", value);
			return null;
		}
	}

	@Override
	public String toString(){

		// With nothing on the classpath this prints "unknown (released unknown)".
		return version + " (released " + (null == releaseDate ? "unknown" : releaseDate.toString()) + ")";
	}
}
