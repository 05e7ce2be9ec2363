package org.lanvaren.io;

/**
 * The plain-text configuration files under LANVAREN_HOME/conf that the
 * management API can read and write. The files are handled as whole files.
 */
public enum ConfigFile {

    /**
     * The static-resilience tuning, reloaded through FcResilienceReload.
     */
    RESILIENCE   ("resilience",   "resilience.properties"),
    /**
     * The rules of the guard, see GuardRuleEngine.
     */
    GUARD_RULES  ("guard-rules",  "guard-rules.conf"),
    /**
     * The bot classifier configuration, see BotClassifier.
     */
    BOTS         ("bots",         "bots.conf"),
    /**
     * The URL patterns for dynamic URLs, reloaded by FCConfig.
     */
    DYNAMIC_URLS ("dynamic-urls", "dynamic-urls.conf"),
    /**
     * The static resilience fallbacks, see FallbackResolverFactory.
     */
    FALLBACKS    ("fallbacks",    "fallbacks.conf");

    private final String id;
    private final String fileName;

    ConfigFile(String id, String fileName) {
        this.id = id;
        this.fileName = fileName;
    }

    public String getId() {
        return id;
    }

    /**
     * the file name under LANVAREN_HOME/conf
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * the config file for the given id, or null for an unknown id
     */
    public static ConfigFile byId(String id) {
        // A null id returns null before the trim could throw.
        if (null == id) return null;

        for (ConfigFile configFile : values()) {
            // The id is trimmed before the compare, but the match is case-sensitive: " bots "
            // finds BOTS, "Bots" finds nothing.
            if (configFile.id.equals(id.trim())) return configFile;
        }

        return null;
    }

    /**
     * the known ids - for error messages
     */
    public static String ids() {
        StringBuilder sb = new StringBuilder();
        for (ConfigFile configFile : values()) {
            // A '|' goes only between ids, giving
            // resilience|guard-rules|bots|dynamic-urls|fallbacks.
            if (0 < sb.length()) sb.append('|');
            sb.append(configFile.id);
        }
        return sb.toString();
    }
}
