package org.lanvaren.resilience;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lanvaren.FCConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads {@code conf/resilience.properties} - the operator's circuit-breaker, timeout,
 * bulkhead and thread-pool settings.
 *
 * <p>{@code conf/hystrix.properties} is NOT read; its presence is only logged. Keys with the
 * {@code hystrix.command.*} / {@code hystrix.threadpool.*} prefixes are still accepted as a
 * fallback for the {@code resilience.*} ones, so renaming the file is enough.</p>
 *
 * <ul>
 *   <li>{@code fallback.isolation.semaphore.maxConcurrentRequests} is PARSED but NEVER
 *       ENFORCED; a warning is logged once when it is set.</li>
 *   <li>The thread POOL SIZE and MAX QUEUE are resolved per thread-pool KEY, while the
 *       ISOLATION STRATEGY and its limits are resolved per COMMAND KEY.</li>
 * </ul>
 *
 * <p>A missing file is not fatal - every setting then falls back to its built-in default,
 * and {@code load()} logs which situation applied.</p>
 */
public class FcResilienceConfig {

    private static final String PROPERTIES_FILE = "resilience.properties";
    private static final String RETIRED_PROPERTIES_FILE = "hystrix.properties";

    // key prefixes as they appear in resilience.properties
    private static final String COMMAND_PREFIX = "resilience.command.";
    private static final String THREADPOOL_PREFIX = "resilience.threadpool.";
    private static final String STREAM_MAX_CONNECTIONS_KEY = "resilience.config.stream.maxConcurrentConnections";	
    
    // legacy hystrix.* key prefixes, still accepted as a fallback
    private static final String LEGACY_COMMAND_PREFIX = "hystrix.command.";
    private static final String LEGACY_THREADPOOL_PREFIX = "hystrix.threadpool.";
    private static final String LEGACY_STREAM_MAX_CONNECTIONS_KEY = "hystrix.config.stream.maxConcurrentConnections";

    private static final String DEFAULT_SCOPE = "default";

    /**
     * Command keys mapped to the key they inherit their settings from when the file
     * sets nothing for them directly.
     */
    private static final Map<String, String> COMMAND_KEY_INHERITANCE;
    static {
        // Include-Request and Warm-Request go in first. The check below keeps the legacy table
        // from overriding them.
        final Map<String, String> inheritance = new HashMap<String, String>();
        // the include and warm fetches inherit from Input-Request unless configured themselves
        inheritance.put(FcCommandKeys.INCLUDE_REQUEST, FcCommandKeys.INPUT_REQUEST);
        inheritance.put(FcCommandKeys.WARM_REQUEST, FcCommandKeys.INPUT_REQUEST);
        // every other renamed key inherits from its predecessor
        for (Map.Entry<String, String> renamed : FcCommandKeys.LEGACY_COMMAND_KEYS.entrySet()) {
            // A key that is already mapped keeps its mapping. The legacy table only fills in keys
            // that are not yet present.
            if (!inheritance.containsKey(renamed.getKey())) {
                inheritance.put(renamed.getKey(), renamed.getValue());
            }
        }
        // Read-only after class initialisation, so commandRaw can walk it from any thread without
        // locking.
        COMMAND_KEY_INHERITANCE = Collections.unmodifiableMap(inheritance);
    }

    // ---- built-in defaults ----
    static final int DEFAULT_TIMEOUT_MS = 1000;
    static final boolean DEFAULT_INTERRUPT_ON_TIMEOUT = true;
    static final int DEFAULT_SEMAPHORE_MAX_CONCURRENT = 10;
    static final int DEFAULT_FALLBACK_SEMAPHORE_MAX_CONCURRENT = 10;
    static final int DEFAULT_ERROR_THRESHOLD_PERCENTAGE = 50;
    static final int DEFAULT_REQUEST_VOLUME_THRESHOLD = 20;
    static final int DEFAULT_SLEEP_WINDOW_MS = 5000;
    public static final int DEFAULT_ROLLING_STATS_MS = 10000;

    static final int DEFAULT_CORE_SIZE = 10;
    /**
     * Any value below 1 makes FcThreadPools build a SynchronousQueue pool, so by default nothing
     * is queued and excess tasks are rejected.
     */
    static final int DEFAULT_MAX_QUEUE_SIZE = -1;
    static final int DEFAULT_KEEP_ALIVE_MINUTES = 1;

    static final int DEFAULT_STREAM_MAX_CONCURRENT_CONNECTIONS = 5;

    /** get logger */
    private static final Logger logger = LoggerFactory.getLogger(FcResilienceConfig.class);

    // instance of this object
    private static volatile FcResilienceConfig instance = null;

    /**
     * Never null. Empty properties make every lookup return null, so each setting takes its
     * built-in default.
     */
    private final Properties props;

    /** resolved command configs, by command key. */
    private final ConcurrentMap<String, FcCommandConfig> commandConfigs = new ConcurrentHashMap<>();
    
    /** the fallback semaphore warns once, not once per command that tripped over it. */
    private final AtomicBoolean fallbackSemaphoreWarned = new AtomicBoolean(false);
    
    /** the file name the config is reported as loaded from. */
    private final String loadedFrom;

    FcResilienceConfig(final Properties props) {
        this(props, PROPERTIES_FILE);
    }

    FcResilienceConfig(final Properties props, final String loadedFrom) {
        this.props = (null == props ? new Properties() : props);
        this.loadedFrom = loadedFrom;
    }

    /**
     * The file the values are reported as loaded from - <code>resilience.properties</code>,
     * also when the file could not be read and every setting is a built-in default.
     */
    public String loadedFrom() {
        return loadedFrom;
    }

    /** get singleton instance - load file on first use */
    public static FcResilienceConfig getInstance() {
        // Double-checked locking on the volatile field. The unlocked read is the fast path, and
        // the second read under the lock keeps two first callers from loading the file twice.
        FcResilienceConfig local = instance;
        if (null == local) {
            synchronized (FcResilienceConfig.class) {
                local = instance;
                if (null == local) {
                    local = load();
                    instance = local;
                }
            }
        }
        return local;
    }

    /** Forget the cached config; the next {@link #getInstance()} loads it again. */
    static void reset() {
        instance = null;
    }

    /** Drop the cached config and load it again from {@code conf/resilience.properties}. */
    static FcResilienceConfig reload() {
        // This holds the same lock as getInstance, so a first-use load and a reload never run at
        // the same time.
        synchronized (FcResilienceConfig.class) {
            final FcResilienceConfig loaded = load();
            instance = loaded;
            return loaded;
        }
    }

    /** Replace the config with the given properties. */
    static void install(final Properties props) {
        // The new instance has an empty command cache, so every command is resolved afresh against
        // these properties.
        instance = new FcResilienceConfig(props);
    }

    private static FcResilienceConfig load() {
        // resilience.properties always wins. The retired file is only read to decide which message
        // to log, and its contents are discarded.
        final Properties loaded = read(PROPERTIES_FILE);
        if (null != loaded) {
        	if (null != read(RETIRED_PROPERTIES_FILE))
        		logger.warn("conf/" + RETIRED_PROPERTIES_FILE + " is present and is NOT read - the legacy file name was removed in 2.9.0. " 
                        + "conf/" + PROPERTIES_FILE + " is the file in use; delete the other one so it cannot be mistaken for live config.");
            return new FcResilienceConfig(loaded, PROPERTIES_FILE);
        }
        // a file with the OLD name is present, but it is not read.
        final Properties legacy = read(RETIRED_PROPERTIES_FILE);
        if (null != legacy) {
            logger.error("conf/" + PROPERTIES_FILE + " not found, but conf/" + RETIRED_PROPERTIES_FILE
                        + " is - and the legacy file name is NO LONGER READ as of 2.9.0. " 
                        + "Every circuit-breaker, timeout, bulkhead and thread-pool setting is now at its built-in default " 
                        + "(timeout=" + DEFAULT_TIMEOUT_MS + "ms, maxConcurrentRequests=" + DEFAULT_SEMAPHORE_MAX_CONCURRENT + "). " 
                        + "RENAME the file to conf/" + PROPERTIES_FILE + " - the " + LEGACY_COMMAND_PREFIX 
                        + "* / " + LEGACY_THREADPOOL_PREFIX + "* KEY prefixes inside it are still supported, so renaming the file is all that is needed.");
        }
        else {
            logger.warn("conf/" + PROPERTIES_FILE + " could not be read - every " + "circuit-breaker, timeout, bulkhead and thread-pool " 
                        + "setting falls back to its built-in default.");
        }
        // loadedFrom still reports resilience.properties here, although nothing was read.
        return new FcResilienceConfig(new Properties(), PROPERTIES_FILE);
    }

    private static Properties read(final String fileName) {
        InputStream is = null;
        try {
            is = FCConfig.getConfigInputStream(fileName);
            // A null stream means the file is absent, which is handled the same way as a read
            // failure.
            if (null == is)
                return null;
            final Properties loaded = new Properties();
            loaded.load(is);
            return loaded;
        } catch (Exception e) {
            logger.debug("Can't read " + fileName, e);
            return null;
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * The resolved command configuration for {@code commandKey}, assigned to the (
     * shared) thread pool {@code threadPoolKey}.
     */
    public FcCommandConfig forCommand(final String commandKey, final String threadPoolKey) {
        // The cache is keyed by command key only. The threadPoolKey of the first call is kept, and
        // later calls with a different pool key get that same config for the lifetime of this
        // instance.
        FcCommandConfig cfg = commandConfigs.get(commandKey);
        if (null != cfg)
            return cfg;
        cfg = buildCommandConfig(commandKey, threadPoolKey);
        // Two threads may build the config concurrently. putIfAbsent keeps the first one, so both
        // callers return the same object.
        final FcCommandConfig raced = commandConfigs.putIfAbsent(commandKey, cfg);
        return (null != raced ? raced : cfg);
    }

    private FcCommandConfig buildCommandConfig(final String commandKey, final String threadPoolKey) {
        // The web filter runs the app on the container's request thread, which owns the request.
        final String strategy = command(commandKey, "execution.isolation.strategy",
                FcCommandKeys.WEB_FILTER.equals(commandKey) ? "SEMAPHORE" : "THREAD");
        // The value is trimmed and compared case-insensitively. Anything other than SEMAPHORE,
        // including a typo, gives THREAD.
        final FcCommandConfig.Isolation isolation = ("SEMAPHORE".equalsIgnoreCase(strategy.trim())
                ? FcCommandConfig.Isolation.SEMAPHORE : FcCommandConfig.Isolation.THREAD);
        final int fallbackSemaphore = commandInt(commandKey, "fallback.isolation.semaphore.maxConcurrentRequests",
                    DEFAULT_FALLBACK_SEMAPHORE_MAX_CONCURRENT);
        // parsed only - the fallback semaphore is not enforced, so warn when it is set
        warnIfFallbackSemaphoreConfigured(commandKey);
        return new FcCommandConfig(commandKey, isolation,
                commandInt(commandKey, "execution.isolation.thread.timeoutInMilliseconds", DEFAULT_TIMEOUT_MS),
                commandBoolean(commandKey, "execution.isolation.thread.interruptOnTimeout", DEFAULT_INTERRUPT_ON_TIMEOUT),
                commandInt(commandKey, "execution.isolation.semaphore.maxConcurrentRequests", DEFAULT_SEMAPHORE_MAX_CONCURRENT),
                fallbackSemaphore,
                commandInt(commandKey, "circuitBreaker.errorThresholdPercentage", DEFAULT_ERROR_THRESHOLD_PERCENTAGE),
                commandInt(commandKey, "circuitBreaker.requestVolumeThreshold", DEFAULT_REQUEST_VOLUME_THRESHOLD),
                commandInt(commandKey, "circuitBreaker.sleepWindowInMilliseconds", DEFAULT_SLEEP_WINDOW_MS),
                commandInt(commandKey, "metrics.rollingStats.timeInMilliseconds", DEFAULT_ROLLING_STATS_MS),
                threadPoolKey);
    }

    /** warn once that a configured fallback semaphore has no effect. */
    private void warnIfFallbackSemaphoreConfigured(final String commandKey) {
        // This tests presence, not the parsed value. A malformed value, or one set only under the
        // default or an inherited key, still counts as configured.
        final boolean configured = (null != commandRaw(commandKey, "fallback.isolation.semaphore.maxConcurrentRequests"));
        // compareAndSet fires the warning once per config instance. A reloaded config warns again.
        if (configured && fallbackSemaphoreWarned.compareAndSet(false, true))
            logger.warn("fallback.isolation.semaphore.maxConcurrentRequests is set in " + loadedFrom
                        + " but is NOT enforced - it is parsed and reported on the dashboard only. "
                        + "Concurrent fallbacks are already bounded by execution.isolation.semaphore.maxConcurrentRequests, "
                        + "because a call only reaches its fallback while holding that permit. "
                        + "Tuning this key has no effect.");
    }

    /** pool size of a (possibly shared) thread-pool key. */
    public int poolCoreSize(final String poolKey) {
        return threadPoolInt(poolKey, "coreSize", DEFAULT_CORE_SIZE);
    }

    /** 
     * the maximum pool size; defaults to the core size.
     */
    public int poolMaximumSize(final String poolKey) {
        // The fallback is the resolved core size, so with only coreSize=20 set, maximumSize is
        // also 20.
        return threadPoolInt(poolKey, "maximumSize", poolCoreSize(poolKey));
    }

    /** queue between client threads and the pool, -1 = no queue. */
    public int poolMaxQueueSize(final String poolKey) {
        return threadPoolInt(poolKey, "maxQueueSize", DEFAULT_MAX_QUEUE_SIZE);
    }

    public int poolKeepAliveMinutes(final String poolKey) {
        return threadPoolInt(poolKey, "keepAliveTimeMinutes", DEFAULT_KEEP_ALIVE_MINUTES);
    }

    /** stream producer limit.	 */
    public int streamMaxConcurrentConnections() {
        String value = props.getProperty(STREAM_MAX_CONNECTIONS_KEY);
        // fall back to the legacy hystrix.* spelling of the same key
        if (null == value)
            value = props.getProperty(LEGACY_STREAM_MAX_CONNECTIONS_KEY);
        // A warning always names the resilience.* key, even when the value came from the hystrix.*
        // spelling.
        return asInt(STREAM_MAX_CONNECTIONS_KEY, value, DEFAULT_STREAM_MAX_CONCURRENT_CONNECTIONS);
    }

    /**
     * distinct command keys that carry an explicit override in the properties
     * file, under either key prefix, excluding the default scope.
     */
    public List<String> configuredCommandKeys() {
        final List<String> keys = new ArrayList<String>();
        // Properties iterates in hash order, so the returned list does not follow file order.
        for (Object raw : props.keySet()) {
            final String key = raw.toString();
            final String rest;
            if (key.startsWith(COMMAND_PREFIX))
                rest = key.substring(COMMAND_PREFIX.length());
            else if (key.startsWith(LEGACY_COMMAND_PREFIX))
                rest = key.substring(LEGACY_COMMAND_PREFIX.length());
            else
                continue;
            // dot < 1 skips a key with no property after the command key and a key whose command
            // key is empty. For example,
            // resilience.command.Input-Request.execution.isolation.strategy yields Input-Request.
            final int dot = rest.indexOf('.');
            if (dot < 1)
                continue;
            final String commandKey = rest.substring(0, dot);
            // The same command key under both prefixes is listed once. The default scope is not a
            // command and is left out.
            if (!DEFAULT_SCOPE.equals(commandKey) && !keys.contains(commandKey))
                keys.add(commandKey);
        }
        return keys;
    }

    /** resolved value of the property, or {@code defaultValue} when no layer sets it. */
    private String command(final String commandKey, final String property, final String defaultValue) {
        final String value = commandRaw(commandKey, property);
        return (null == value ? defaultValue : value);
    }

    /**
     * looked up in order: command / legacy command / inherited keys / default / legacy default.
     * 
     * <p>Returns <code>null</code> when no layer sets the property at all, so the caller's
     * built-in default applies.</p>
     */
    private String commandRaw(final String commandKey, final String property) {
        // Lookup order for Warm-Request: its own key under resilience.* then hystrix.*, then
        // Input-Request under both, then default under both. The first non-null value wins.
        String value = props.getProperty(COMMAND_PREFIX + commandKey + "." + property);
        if (null == value)
            value = props.getProperty(LEGACY_COMMAND_PREFIX + commandKey + "." + property);
        // walk the inheritance chain until some key sets the property
        if (null == value) {
        	// The visited set is only allocated when an inheritance entry exists, so most lookups
        	// allocate nothing.
        	Set<String> visited = null;
            for (String inheritFrom = COMMAND_KEY_INHERITANCE.get(commandKey);
            		null == value && null != inheritFrom;
            		inheritFrom = COMMAND_KEY_INHERITANCE.get(inheritFrom)) {
            	if (null == visited) {
            		visited = new HashSet<>();
            		// Seeding with the starting key also catches a chain that leads back to it.
            		visited.add(commandKey);
            	}
            	// add returns false for a key already seen, which ends a cyclic mapping instead of
            	// looping forever.
            	if (!visited.add(inheritFrom)) {
            		// inheritance cycle - stop walking
            		break;
            	}
	            value = props.getProperty(COMMAND_PREFIX + inheritFrom + "." + property);
	            if (null == value)
	                value = props.getProperty(LEGACY_COMMAND_PREFIX + inheritFrom + "." + property);
            }
        }
        if (null == value)
            value = props.getProperty(COMMAND_PREFIX + DEFAULT_SCOPE + "." + property);
        if (null == value)
            value = props.getProperty(LEGACY_COMMAND_PREFIX + DEFAULT_SCOPE + "." + property);
        return value;
    }

    private int commandInt(final String commandKey, final String property, final int defaultValue) {
        // A malformed-value warning names the command's own resilience.* key, even when the value
        // came from an inherited or default layer.
        return asInt(COMMAND_PREFIX + commandKey + "." + property,
                command(commandKey, property, null), defaultValue);
    }

    private boolean commandBoolean(final String commandKey, final String property, final boolean defaultValue) {
        final String value = command(commandKey, property, null);
        // Any value other than "true" (case-insensitive) parses as false, not as the default, so a
        // typo turns the setting off.
        return (null == value ? defaultValue : Boolean.parseBoolean(value.trim()));
    }

    private int threadPoolInt(final String poolKey, final String property, final int defaultValue) {
        // pool key under the current prefix, then under the legacy one
        String value = props.getProperty(THREADPOOL_PREFIX + poolKey + "." + property);
        if (null == value)
            value = props.getProperty(LEGACY_THREADPOOL_PREFIX + poolKey + "." + property);
        // a renamed pool inherits the settings of its predecessor
        final String inheritFrom = FcCommandKeys.LEGACY_THREAD_POOL_KEYS.get(poolKey);
        if (null == value && null != inheritFrom) {
            value = props.getProperty(THREADPOOL_PREFIX + inheritFrom + "." + property);
            if (null == value)
                value = props.getProperty(LEGACY_THREADPOOL_PREFIX + inheritFrom + "." + property);
        }
        if (null == value)
            value = props.getProperty(THREADPOOL_PREFIX + DEFAULT_SCOPE + "." + property);
        if (null == value)
            value = props.getProperty(LEGACY_THREADPOOL_PREFIX + DEFAULT_SCOPE + "." + property);
        return asInt(THREADPOOL_PREFIX + poolKey + "." + property, value, defaultValue);
    }

    /** a malformed number falls back to the default, with a warning. */
    private static int asInt(final String key, final String value, final int defaultValue) {
        if (null == value)
            return defaultValue;
        try {
            // The value is trimmed, so " 500 " parses as 500. Zero and negative numbers are
            // returned as they are.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            logger.warn("Ignoring malformed value '" + value + "' for " + key + " - using " + defaultValue);
            return defaultValue;
        }
    }

}
