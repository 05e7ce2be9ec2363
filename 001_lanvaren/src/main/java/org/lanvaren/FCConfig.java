package org.lanvaren;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node's configuration: {@code lanvaren.properties} and the other files of {@code <home>/conf}.
 *
 * The home folder is the {@code lanvaren.home} system property, else the {@code LANVAREN_HOME}
 * environment variable. A file in {@code conf/} shadows a bundled default of the same name on the
 * classpath root. Properties are read per call: a changed file is read again on the next call.
 */
public class FCConfig {

	public static final String HOME_PROPERTY = "lanvaren.home";
	public static final String HOME_ENV = "LANVAREN_HOME";

	/** The main file. */
	public static final String PROPERTIES_FILE = "lanvaren.properties";

	/** The dynamic URL patterns, one regex a line. */
	public static final String DYNAMIC_URLS_FILE = "dynamic-urls.conf";

	private static final Logger logger = LoggerFactory.getLogger(FCConfig.class);

	/** The properties last read, with where from and the file's stamp at that time. */
	private record Loaded(String source, long modified, long length, Properties properties) {
	}

	private static volatile Loaded loaded;

	/** null until first used. */
	private static volatile List<Pattern> dynamicURLs;

	private FCConfig() {
	}

	/** The home folder, or null when neither the system property nor the environment variable is set. */
	public static File getHome() {
		String home = System.getProperty(HOME_PROPERTY);
		if (null == home || home.isBlank()) {
			home = System.getenv(HOME_ENV);
		}
		return null == home || home.isBlank() ? null : new File(home.trim());
	}

	public static String getProperty(String name) {
		return current().getProperty(name);
	}

	public static String getProperty(String name, String defaultValue) {
		return current().getProperty(name, defaultValue);
	}

	/** A copy of all properties, as they are now. */
	public static Properties getProperties() {
		Properties copy = new Properties();
		copy.putAll(current());
		return copy;
	}

	/**
	 * The file {@code conf/<name>}, else the bundled default {@code /<name>}, else null. The caller
	 * closes the stream.
	 */
	public static InputStream getConfigInputStream(String name) {
		File file = confFile(name);
		if (null != file && file.isFile()) {
			try {
				return new FileInputStream(file);
			} catch (IOException e) {
				throw new UncheckedIOException("Can't read " + file, e);
			}
		}
		return FCConfig.class.getResourceAsStream("/" + name);
	}

	/**
	 * The file under {@code conf/} for a relative path such as {@code lists/x.txt}; it may not exist
	 * yet. Null when the home has no conf folder.
	 */
	public static File getWritableConfigFile(String relative) {
		File home = getHome();
		if (null == home) {
			return null;
		}
		File conf = new File(home, "conf");
		return conf.isDirectory() ? new File(conf, relative) : null;
	}

	/** Reads {@code dynamic-urls.conf} again; returns the number of active patterns. */
	public static synchronized int reloadDynamicURLs() {
		List<Pattern> patterns = readDynamicURLs();
		dynamicURLs = patterns;
		logger.info(patterns.size() + " dynamic URL pattern(s) loaded from " + DYNAMIC_URLS_FILE);
		return patterns.size();
	}

	/** Whether any dynamic URL pattern finds a match in the URL; such a URL bypasses the cache. */
	public static boolean isDynamicURL(String url) {
		if (null == url) {
			return false;
		}
		List<Pattern> patterns = dynamicURLs;
		if (null == patterns) {
			synchronized (FCConfig.class) {
				if (null == dynamicURLs) {
					reloadDynamicURLs();
				}
				patterns = dynamicURLs;
			}
		}
		for (Pattern pattern : patterns) {
			if (pattern.matcher(url).find()) {
				return true;
			}
		}
		return false;
	}

	private static List<Pattern> readDynamicURLs() {
		List<Pattern> patterns = new ArrayList<>();
		try (InputStream is = getConfigInputStream(DYNAMIC_URLS_FILE)) {
			if (null == is) {
				return patterns;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			String line;
			int row = 0;
			while (null != (line = reader.readLine())) {
				row++;
				String trimmed = line.trim();
				if (0 == trimmed.length() || trimmed.startsWith("#")) {
					continue;
				}
				// Compiled as written, like the set-config validator does.
				try {
					patterns.add(Pattern.compile(line));
				} catch (PatternSyntaxException e) {
					logger.error("Ignoring line " + row + " of " + DYNAMIC_URLS_FILE + " - not a valid regular expression: " + e.getMessage());
				}
			}
		} catch (IOException | UncheckedIOException e) {
			logger.error("Can't read " + DYNAMIC_URLS_FILE, e);
		}
		return Collections.unmodifiableList(patterns);
	}

	private static File confFile(String name) {
		File home = getHome();
		return null == home ? null : new File(new File(home, "conf"), name);
	}

	private static boolean isCurrent(Loaded now, String source, long modified, long length) {
		return null != now && Objects.equals(source, now.source()) && modified == now.modified() && length == now.length();
	}

	/** The properties, read again when the file, its modification time or its size has changed. */
	private static Properties current() {
		File file = confFile(PROPERTIES_FILE);
		boolean onDisk = null != file && file.isFile();
		String source = onDisk ? file.getAbsolutePath() : null;
		long modified = onDisk ? file.lastModified() : 0L;
		long length = onDisk ? file.length() : 0L;

		Loaded now = loaded;
		if (isCurrent(now, source, modified, length)) {
			return now.properties();
		}
		synchronized (FCConfig.class) {
			now = loaded;
			if (isCurrent(now, source, modified, length)) {
				return now.properties();
			}
			Properties properties = new Properties();
			try (InputStream is = onDisk ? new FileInputStream(file) : FCConfig.class.getResourceAsStream("/" + PROPERTIES_FILE)) {
				if (null != is) {
					properties.load(new InputStreamReader(is, StandardCharsets.UTF_8));
				}
				logger.info("Configuration read from " + (onDisk ? source : null != is ? "the bundled " + PROPERTIES_FILE : "nowhere - no " + PROPERTIES_FILE + " found"));
			} catch (IOException e) {
				// The stamp is kept, so a broken file is not read again until it changes.
				logger.error("Can't read " + (onDisk ? source : PROPERTIES_FILE) + " - using no properties", e);
			}
			loaded = new Loaded(source, modified, length, properties);
			return properties;
		}
	}
}
