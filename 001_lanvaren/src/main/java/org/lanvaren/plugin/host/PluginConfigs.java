package org.lanvaren.plugin.host;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigResolveOptions;
import com.typesafe.config.ConfigSyntax;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.lanvaren.FCConfig;
import org.lanvaren.io.ConfigFile;
import org.lanvaren.plugin.PluginConfigException;

/**
 * Reads and parses what a plugin reads from conf/, in HOCON syntax, with substitutions
 * resolved.
 *
 * The file content comes from {@link #source}, which by default reads through FCConfig.
 */
final class PluginConfigs {

	/** The files the core itself reads from conf/. */
	static final Set<String> CORE_FILES;

	static {
		Set<String> names = new TreeSet<>();
		for (ConfigFile configFile : ConfigFile.values()) {
			names.add(configFile.getFileName());
		}
		// Also core files, but not among the ConfigFile values.
		names.add("lanvaren.properties");
		names.add("lanvaren-console.conf");
		CORE_FILES = Collections.unmodifiableSet(names);
	}

	/** A parsed file, or an empty config when the file is absent. */
	record Read(Config config, boolean absent) {
	}

	static final Function<String,String> FCCONFIG = PluginConfigs::fromFCConfig;

	/**
	 * A function may return null to mean the file is absent.
	 */
	static volatile Function<String,String> source = FCCONFIG;

	private PluginConfigs() {
	}

	/** An absent file is not an error: it reads as an empty config. */
	static Read read(String fileName) throws PluginConfigException {
		String content;
		try {
			content = source.apply(fileName);
		} catch (RuntimeException e) {
			// Covers the IllegalStateException that fromFCConfig throws when reading fails.
			throw new PluginConfigException("conf/" + fileName + " cannot be read: " + e.getMessage());
		}
		if (null == content) {
			return new Read(ConfigFactory.empty("conf/" + fileName + " (absent)"), true);
		}
		return new Read(parse(fileName, content), false);
	}

	/**
	 * Parsed and resolved at once, so that a bad substitution fails here rather than later.
	 */
	static Config parse(String fileName, String content) throws PluginConfigException {
		try {
			return ConfigFactory
					.parseString(content, ConfigParseOptions.defaults()
							.setSyntax(ConfigSyntax.CONF)
							.setOriginDescription("conf/" + fileName)
							.setAllowMissing(false))
					.resolve(ConfigResolveOptions.defaults());
		} catch (ConfigException e) {
			List<String> reasons = new ArrayList<>();
			reasons.add(e.getMessage());
			// Only the message is kept; the ConfigException cause is not attached.
			throw new PluginConfigException(reasons);
		}
	}

	private static String fromFCConfig(String fileName) {
		InputStream is;
		try {
			is = FCConfig.getConfigInputStream(fileName);
		} catch (RuntimeException e) {
			// A failure to open the file reads as absent, whereas a failure while reading it
			// raises an error.
			return null;
		}
		if (null == is) {
			return null;
		}
		try (InputStream in = is) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
