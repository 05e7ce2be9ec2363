package org.lanvaren.plugin.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.lanvaren.FCConfig;
import org.lanvaren.guard.ExtPredicate;
import org.lanvaren.guard.GuardRule;
import org.lanvaren.io.PluginStats;
import org.lanvaren.license.BuildInfo;
import org.lanvaren.module.LanvarenModule;
import org.lanvaren.plugin.LanvarenPlugin;
import org.lanvaren.plugin.ManagementAction;
import org.lanvaren.plugin.NodeMode;
import org.lanvaren.plugin.PluginConfigException;
import org.lanvaren.plugin.PluginKind;
import org.lanvaren.plugin.PluginManifest;
import org.lanvaren.plugin.decide.GuardPredicateProvider;
import org.lanvaren.plugin.event.EventListener;
import org.lanvaren.plugin.event.RequestCompleted;
import org.lanvaren.plugin.serve.PluginEndpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the plugins on the classpath and in the plugin directory, and drives their lifecycle: configure, start,
 * config reload, mode, stop.
 *
 * <p>A plugin is found through its manifest, {@code META-INF/lanvaren-plugin.properties}. A
 * {@code LanvarenModule} registered without a manifest still loads, through {@link LegacyModulePlugin}.
 *
 * <p>A plugin whose manifest is unreadable, duplicates another plugin's id or config file, asks for a plugin-api or
 * a kind this node does not offer, or names an entry class that cannot be instantiated is <em>refused</em>: it is
 * not loaded, its absence is logged, and the node runs without it. A plugin that fails to start is logged the same
 * way and the node carries on without it.
 */
public final class LanvarenPlugins {

    private static final Logger logger = LoggerFactory.getLogger(LanvarenPlugins.class);

    /**
     * The kinds this node runs.
     */
    static final Set<PluginKind> OFFERED =
            Collections.unmodifiableSet(
                    EnumSet.of(PluginKind.OBSERVE, PluginKind.SERVE, PluginKind.DECIDE, PluginKind.MANAGE));

    /** A plugin's event queue capacity; default 10000. */
    static final String QUEUE_PROPERTY = "front-cache.plugins.%s.queue";
    /**
     * The share of requests a plugin receives as {@code RequestCompleted} events; default 0.01.
     */
    static final String REQUEST_SAMPLE_PROPERTY = "front-cache.plugins.%s.request-sample";
    /** {@link #stats} - the strings a plugin's config outcome is reported with. */
    static final String CONFIG_OK = "ok";
    static final String CONFIG_ABSENT = "absent";
    static final String CONFIG_REFUSED = "refused";

    /** The interval handed to the guard summary. */
    static final long GUARD_SUMMARY_INTERVAL_MILLIS = 10_000L;

    /**
     * Where a loaded plugin stands.
     */
    enum State {
        /** Found and instantiated; not started. */
        LOADED,

        /** Running. */
        STARTED,

        /** Its start failed, or its config was refused. */
        FAILED,

        /** Not going to run: its manifest was refused, or it offered something under a kind it does not declare. */
        REFUSED,

        /** Stopped. */
        STOPPED,

        /**
         * A dropped-in plugin that is not enabled on this node.
         */
        NOT_ENABLED;

        /** The state as operators read it. */
        String label() {
            // NOT_ENABLED reads as "not-enabled".
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
    }

    /**
     * One plugin and where it stands.
     */
    static final class Slot {
        final String id;
        final PluginManifest manifest;
        final LanvarenPlugin plugin;
        final boolean legacy;
        final PluginCounters counters = new PluginCounters();
        volatile State state;
        volatile String reason;
        volatile String configStatus;
        volatile List<String> configErrors = List.of();
        volatile long configLoaded;
        /** Its config was refused at start - the one failure {@link #reloadConfig} may retry. */
        volatile boolean failedOnConfig;
        /** The plugin directory it was found in; null on the classpath. */
        volatile String directory;
        /** The jars it loaded; empty on the classpath. */
        volatile List<String> jars = List.of();
        /** Whether it was pinned. */
        volatile boolean pinned;
        /** The budget backing its predicates; created for a plugin that declares {@code decide}. */
        volatile DecideBudget budget;
        /** The scheduler backing its work; shut down when it stops. */
        volatile PluginScheduler scheduler;
        /** The predicates it offers under {@code ext:}. */
        volatile List<PluginPredicates.Provider> offered = List.of();

        Slot(String id, PluginManifest manifest, LanvarenPlugin plugin, boolean legacy,
             State state, String reason) {
            this.id = id;
            this.manifest = manifest;
            this.plugin = plugin;
            this.legacy = legacy;
            this.state = state;
            this.reason = reason;
        }

        /** Found, but not going to run. */
        boolean refused() {
            // A null plugin covers every slot refused before instantiation. REFUSED can also be
            // set after start, when a contribution is not covered by a declared kind.
            return null == plugin || State.REFUSED == state || State.NOT_ENABLED == state;
        }

        /** Records that it was found in a plugin directory. */
        void droppedIn(String directory, List<String> jars, boolean pinned) {
            this.directory = directory;
            // List.copyOf keeps a copy, so later changes to the caller's list do not reach the
            // slot; a null jar name throws.
            this.jars = List.copyOf(jars);
            this.pinned = pinned;
        }

        boolean isDroppedIn() {
            return null != directory;
        }
    }

    // Read without a lock; written under the class lock.
    private static volatile List<Slot> loaded = null;
    private static volatile List<Slot> started = List.of();
    private static volatile Map<String, ManagementAction> actions = Map.of();
    private static volatile NodeMode mode = null;
    /**
     * Whether dropped-in plugins were read from the default directory before the mode was known - what
     * {@link #modeKnown} warns about in filter mode.
     */
    private static volatile boolean droppedInByDefault = false;
    /** Whether {@link #start} has run and {@link #stop} has not - what a configuration reload may touch. */
    private static boolean running = false;
    /** The public domain the running plugins were started with. */
    private static String runningDomain = null;
    /** The guard rules the running plugins were started with. */
    private static Supplier<List<GuardRule>> runningGuardRules = List::of;

    private LanvarenPlugins() {}

    /**
     * The plugins found at boot, whether or not they started. Discovery runs the first time anything asks.
     */
    static List<Slot> loaded() {
        // Double-checked load: the volatile field is read once into a local, so the check and the
        // return see the same list, and once discovery has run callers never take the class lock.
        List<Slot> local = loaded;
        if (null != local) {
            return local;
        }
        synchronized (LanvarenPlugins.class) {
            // Checked again under the lock, because another thread may have finished discovery
            // between the first read and taking the lock.
            if (null == loaded) {
                loaded = loadAll(LanvarenPlugin.class.getClassLoader());
            }
            return loaded;
        }
    }

    /**
     * Replaces the loaded set with {@code slots}, stopping the plugins that run first.
     */
    static synchronized void install(List<Slot> slots) {
        // The running set is stopped before the new set replaces it; otherwise the old plugins
        // would stay subscribed and serving with nothing left to stop them.
        stop(true);
        loaded = Collections.unmodifiableList(new ArrayList<>(slots));
        // modeKnown only acts when the mode changes, so clearing it lets the next modeKnown hand
        // the mode to the new set, even if that mode is the same as before.
        mode = null;
    }

    /**
     * The plugins found on the classpath, then the ones in the plugin directory.
     *
     * <p>A directory that cannot be read costs the node its dropped-in plugins and nothing else.
     */
    static List<Slot> loadAll(ClassLoader core) {
        // Classpath plugins are read first and passed to the scan, so the dropped-in ones are
        // checked against what the classpath has already claimed.
        List<Slot> slots = new ArrayList<>(load(core));
        File dir;
        Set<String> enabled;
        try {
            // The mode may still be null here when discovery runs before modeKnown.
            dir = PluginDirectory.directory(mode);
            enabled = PluginDirectory.enabled();
        } catch (Throwable t) {
            logger.error("Could not read the plugin directory's settings - the node starts without dropped-in plugins", t);
            return Collections.unmodifiableList(slots);
        }
        // With no directory and nothing enabled there is nothing to scan.
        if (null == dir && enabled.isEmpty()) {
            return Collections.unmodifiableList(slots);
        }
        List<Slot> droppedIn;
        try {
            droppedIn = PluginDirectory.scan(dir, core, slots, enabled);
        } catch (Throwable t) {
            logger.error("Could not read the plugin directory " + dir + " - the node starts without dropped-in plugins", t);
            droppedIn = List.of();
        }
        for (Slot slot : droppedIn) {
            if (State.NOT_ENABLED == slot.state) {
                // Not enabled on this node: nothing to say.
                continue;
            }
            if (slot.refused()) {
                logger.error("Plugin '{}' ({}) is not loaded - the node starts without it: {}", slot.id, slot.directory, slot.reason);
            } else {
                logger.info("Plugin '{}' found in {}: {} ({}{})", slot.id, slot.directory, slot.manifest,
                                                                  slot.plugin.getClass().getName(), slot.pinned ? "; pinned" : "");
            }
        }
        // Set only when something was actually read, the mode was still unknown and the directory
        // was the default one.
        if (!droppedIn.isEmpty() && null == mode && PluginDirectory.isDefault()) {
            // Read from the default directory before the mode was known - modeKnown warns about it in filter mode.
            droppedInByDefault = true;
        }
        slots.addAll(droppedIn);
        return Collections.unmodifiableList(slots);
    }

    /**
     * Loads the manifests {@code loader} can see, then the bare Lanvaren modules registered there without one.
     *
     * <p>One slot per plugin found, refused or not, so the boot log shows what is missing and why.
     */
    static List<Slot> load(ClassLoader loader) {
        List<Slot> slots = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        Set<String> classes = new HashSet<>();
        Set<String> configs = new HashSet<>();
        Enumeration<URL> manifests;
        try {
            manifests = loader.getResources(PluginManifest.RESOURCE);
        } catch (IOException e) {
            logger.error("Could not list META-INF/lanvaren-plugin.properties - the node starts without plugins", e);
            manifests = Collections.emptyEnumeration();
        }
        while (manifests.hasMoreElements()) {
            URL url = manifests.nextElement();
            Slot slot = fromManifest(url, loader, ids, configs);
            slots.add(slot);
            // A slot refused before its manifest parsed reserves nothing, so an unreadable
            // manifest never blocks a later plugin's id. A refused but parsed manifest still
            // reserves its id, class and config.
            if (null != slot.manifest) {
                // A parsed manifest reserves its id, entry class and config whether the plugin runs or not.
                ids.add(slot.id);
                classes.add(slot.manifest.entryClass());
                if (null != slot.manifest.config()) {
                    configs.add(slot.manifest.config());
                }
            }
        }
        // Legacy modules come after every manifest, so a manifest's id and entry class always take
        // precedence over a bare module's.
        slots.addAll(legacyModules(loader, ids, classes));

        for (Slot slot : slots) {
            if (slot.refused()) {
                logger.error("Plugin '{}' is not loaded - the node starts without it: {}", slot.id, slot.reason);
            } else if (slot.legacy) {
                logger.warn("Plugin '{}' found: {} - a LanvarenModule without a manifest, run through the"
                                    + " deprecated adapter for one release; give it {}",
                            slot.id, slot.plugin.getClass().getName(), "META-INF/lanvaren-plugin.properties");
            } else {
                logger.info("Plugin '{}' found: {} ({})", slot.id, slot.manifest, slot.plugin.getClass().getName());
            }
        }
        return Collections.unmodifiableList(slots);
    }

    /**
     * One manifest, read and checked against the ids and configs the plugins already found have claimed.
     */
    static Slot fromManifest(URL url, ClassLoader loader, Set<String> ids, Set<String> configs) {
        Properties properties = new Properties();
        try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException | RuntimeException e) {
            // With no manifest to name it, the slot is identified by the manifest's URL.
            return new Slot(String.valueOf(url), null, null, false, State.REFUSED, "manifest unreadable: " + e);
        }
        // Used only when parsing fails; falls back to the URL when the file has no id.
        String declaredId = properties.getProperty("id", String.valueOf(url)).trim();

        PluginManifest manifest;
        try {
            manifest = PluginManifest.parse(properties, String.valueOf(url));
        } catch (IllegalArgumentException e) {
            return new Slot(declaredId, null, null, false, State.REFUSED, e.getMessage());
        }
        for (String warning : manifest.warnings()) {
            logger.warn("Plugin '{}' ({}): {}", manifest.id(), url, warning);
        }

        // Checked in order: id, config, plugin-api, kinds.
        String refusal = null;
        // The labeled block lets the loop over kinds leave the whole chain at the first kind that
        // is not offered. Only the first failing check is reported.
        refusal:
        {
            if (ids.contains(manifest.id())) {
                refusal = "another plugin already has the id '" + manifest.id() + "'";
            } else if (null != manifest.config()
                    && PluginConfigs.CORE_FILES.contains(manifest.config())) {
                refusal = "its config, conf/" + manifest.config() + ", is a file the core reads";
            } else if (null != manifest.config() && configs.contains(manifest.config())) {
                refusal = "another plugin already has the config conf/" + manifest.config();
            } else if (PluginManifest.PLUGIN_API != manifest.pluginApi()) {
                refusal = "built for plugin-api " + manifest.pluginApi()
                        + "; this node offers plugin-api 1";
            } else {
                for (PluginKind kind : manifest.kinds()) {
                    if (!OFFERED.contains(kind)) {
                        refusal = "declares kind '" + kind.manifestName() + "', which this node does not offer";
                        break refusal;
                    }
                }
            }
        }
        if (null != refusal) {
            return new Slot(manifest.id(), manifest, null, false, State.REFUSED, refusal);
        }

        try {
            // Initializing the class runs its static initializers, so errors raised there are
            // caught below as a refusal.
            Class<?> type = Class.forName(manifest.entryClass(), true, loader);
            if (!LanvarenPlugin.class.isAssignableFrom(type)) {
                return new Slot(manifest.id(), manifest, null, false, State.REFUSED,
                                manifest.entryClass() + " does not implement " + LanvarenPlugin.class.getName());
            }
            LanvarenPlugin plugin = (LanvarenPlugin) type.getDeclaredConstructor().newInstance();
            return new Slot(manifest.id(), manifest, plugin, false, State.LOADED, null);
        } catch (Throwable t) {
            return new Slot(manifest.id(), manifest, null, false, State.REFUSED,
                            "cannot instantiate " + manifest.entryClass() + ": " + t);
        }
    }

    /**
     * Bare {@link LanvarenModule}s registered without a manifest, run through {@link LegacyModulePlugin}. A module
     * whose class a manifest already names is skipped, so it does not run twice.
     */
    private static List<Slot> legacyModules(ClassLoader loader, Set<String> ids, Set<String> classes) {
        List<Slot> slots = new ArrayList<>();
        // A module that cannot be loaded is skipped; the rest still load.
        ServiceLoader<LanvarenModule> legacy = ServiceLoader.load(LanvarenModule.class, loader);
        Iterator<LanvarenModule> it = legacy.iterator();
        // The ServiceLoader iterator can throw for one bad provider and then move on to the next,
        // so hasNext and next sit inside the try, and an error skips that module and continues.
        while (true) {
            LanvarenModule module;
            try {
                if (!it.hasNext()) {
                    return slots;
                }
                module = it.next();
            } catch (ServiceConfigurationError | RuntimeException | LinkageError e) {
                logger.error("A Lanvaren module could not be loaded - the node starts without it", e);
                continue;
            }
            // A class already named as a manifest's entry class is skipped here; the manifest
            // plugin is its only instance.
            if (classes.contains(module.getClass().getName())) {
                continue;
            }
            String id;
            // An id() that throws falls back to the class name rather than dropping the module.
            try {
                id = module.id();
            } catch (Throwable t) {
                id = module.getClass().getName();
            }
            PluginManifest manifest = PluginManifest.forLegacyModule(id, module.getClass().getName(),
                    BuildInfo.current().getVersion(), "META-INF/services/" + LanvarenModule.class.getName());
            if (ids.contains(id)) {
                slots.add(new Slot(id, manifest, null, true, State.REFUSED,
                                   "another plugin already has the id '" + id + "'"));
                continue;
            }
            ids.add(id);
            slots.add(new Slot(id, manifest, new LegacyModulePlugin(module), true, State.LOADED, null));
        }
    }

    /**
     * Configures and starts every plugin that has not been refused; one that fails is logged and the rest run on.
     *
     * @param publicDomain the domain the node serves, handed to each plugin
     * @param guardRules   the running guard rules
     */
    public static synchronized void start(String publicDomain, Supplier<List<GuardRule>> guardRules) {
        CoreEvents.setSite(publicDomain);
        running = true;
        runningDomain = publicDomain;
        // A null supplier becomes an empty one, so a reload never has to check for null.
        runningGuardRules = null == guardRules ? List::of : guardRules;
        List<Slot> ok = new ArrayList<>();
        Map<String, ManagementAction> byName = new LinkedHashMap<>();
        Map<String, PluginEndpoints.Served> served = new LinkedHashMap<>();
        for (Slot slot : loaded()) {
            if (slot.refused() || !startOne(slot, publicDomain, byName, served)) {
                continue;
            }
            ok.add(slot);
        }
        // Published together after the loop, so readers see either the old set or the complete new
        // one.
        started = Collections.unmodifiableList(ok);
        actions = Collections.unmodifiableMap(byName);
        PluginEndpoints.install(served);
        PluginPredicates.install(offered(ok));
        FcEventBus.startGuardSummary(guardRules, GUARD_SUMMARY_INTERVAL_MILLIS);
        // Every loaded slot is announced, refused ones included.
        for (Slot slot : loaded()) {
            CoreEvents.pluginStateChanged(slot.id, slot.state.label(), slot.reason);
        }
    }

    /**
     * Configures and starts one plugin and collects what it contributes: its endpoint into {@code served}, its
     * management actions into {@code byName}.
     *
     * @return whether it started
     */
    private static boolean startOne(Slot slot, String publicDomain,
                                    Map<String, ManagementAction> byName,
                                    Map<String, PluginEndpoints.Served> served) {
        LanvarenPlugin plugin = slot.plugin;
        // Cleared on every attempt, so a plugin that later fails on start rather than on config is
        // no longer retried by reloadConfig.
        slot.failedOnConfig = false;
        if (null != slot.manifest.config() && !configure(slot)) {
            slot.failedOnConfig = true;
            fail(slot, State.FAILED, "conf/" + slot.manifest.config() + " is refused: "
                    + String.join("; ", slot.configErrors), null);
            return false;
        }
        PluginScheduler scheduler = new PluginScheduler(slot.id, slot.counters);
        slot.scheduler = scheduler;
        // The budget is created once and kept across restarts, so its decide counters carry over
        // after a plugin is started again.
        if (slot.manifest.declares(PluginKind.DECIDE) && null == slot.budget) {
            slot.budget = new DecideBudget(slot.id);
        }
        try {
            CorePluginContext context = new CorePluginContext(slot.manifest, publicDomain, scheduler);
            // A dropped-in plugin gets its context wrapped.
            plugin.start(slot.isDroppedIn() ? new DroppedInPluginContext(context) : context);
        } catch (Throwable t) {
            slot.counters.errors.increment();
            fail(slot, State.FAILED, "start threw " + t, t);
            // start threw, so stop is never called; its scheduler is shut down here instead.
            scheduler.shutdown();
            return false;
        }
        List<EventListener> listeners;
        Map<String, ManagementAction> own;
        PluginEndpoint endpoint;
        List<GuardPredicateProvider> predicates;
        try {
            listeners = nonNull(plugin.eventListeners());
            own = nonNull(plugin.managementActions());
            endpoint = plugin.endpoint();
            predicates = nonNull(plugin.predicates());
        } catch (Throwable t) {
            slot.counters.errors.increment();
            fail(slot, State.FAILED, "listing its contributions threw " + t, t);
            // stopQuietly also shuts down the scheduler created above.
            stopQuietly(slot, false);
            return false;
        }
        // Every contribution must come under a kind the manifest declares.
        String refusal = null;
        if (!listeners.isEmpty() && !slot.manifest.declares(PluginKind.OBSERVE)) {
            refusal = "it has event listeners but does not declare kind 'observe'";
        } else if (!own.isEmpty() && !slot.manifest.declares(PluginKind.MANAGE)) {
            refusal = "it has management actions but does not declare kind 'manage'";
        } else if (null != endpoint && !slot.manifest.declares(PluginKind.SERVE)) {
            refusal = "it has an endpoint but does not declare kind 'serve'";
        } else if (!predicates.isEmpty() && !slot.manifest.declares(PluginKind.DECIDE)) {
            refusal = "it has predicates but does not declare kind 'decide'";
        }
        List<PluginPredicates.Provider> offers = List.of();
        if (null == refusal) {
            try {
                offers = providers(slot, predicates);
            } catch (IllegalArgumentException e) {
                refusal = e.getMessage();
            }
        }
        if (null != refusal) {
            // A plugin refused after it started is marked REFUSED, which refused() counts, so
            // configurable and reloadConfig treat it as refused from then on.
            fail(slot, State.REFUSED, refusal, null);
            stopQuietly(slot, false);
            return false;
        }
        // Predicates are recorded only after every check has passed, so a refused plugin never
        // appears in the ext: index.
        slot.offered = offers;
        if (slot.manifest.declares(PluginKind.DECIDE) && offers.isEmpty()) {
            logger.warn("Plugin '{}' declares kind 'decide' but offers no predicate", slot.id);
        }
        subscribe(slot, listeners, false);
        if (null != endpoint) {
            served.put(slot.id, PluginEndpoints.served(slot.id, slot.manifest, endpoint, slot.counters));
        } else if (slot.manifest.declares(PluginKind.SERVE)) {
            logger.warn("Plugin '{}' declares kind 'serve' but has no endpoint - {}{}/ answers 404{}",
                        slot.id, PluginEndpoints.PREFIX, slot.id,
                        slot.manifest.challenges().isEmpty() ? ""
                                : ", and its challenge providers " + slot.manifest.challenges() + " are absent");
        }
        // byName is shared across the plugins in start order, so on a clash the earlier plugin
        // keeps the action name.
        for (Map.Entry<String, ManagementAction> e : own.entrySet()) {
            if (byName.containsKey(e.getKey())) {
                logger.warn("Plugin '{}' declares management action '{}', which another plugin already answers"
                                    + " - the first one wins", slot.id, e.getKey());
                continue;
            }
            byName.put(e.getKey(), e.getValue());
        }

        // A plugin is STARTED only once its listeners, endpoint and actions are all bound.
        slot.state = State.STARTED;
        slot.reason = null;
        logger.info("Plugin '{}' started: {}", slot.id, slot.manifest);
        return true;
    }

    /**
     * What a plugin offers under {@code ext:}. A predicate whose name is not a name, or whose {@code name()} throws,
     * refuses the plugin ({@link IllegalArgumentException}); a second predicate of one name is dropped.
     */
    private static List<PluginPredicates.Provider> providers(Slot slot, List<GuardPredicateProvider> predicates) {
        List<PluginPredicates.Provider> offers = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (GuardPredicateProvider provider : predicates) {
            // A null entry in the plugin's list is skipped rather than refused.
            if (null == provider) {
                continue;
            }
            String name;
            try {
                name = provider.name();
            } catch (Throwable t) {
                slot.counters.errors.increment();
                // The error is counted here; startOne turns this exception into a refusal, and
                // repredicate catches it and keeps the old predicates.
                throw new IllegalArgumentException("a predicate's name() threw " + t);
            }
            if (null == name || !ExtPredicate.NAME.matcher(name).matches()) {
                throw new IllegalArgumentException("it offers a predicate named '" + name
                        + "', which is not a name (" + ExtPredicate.NAME.pattern() + ")");
            }
            // Set.add returns false for a name already seen, so a second predicate with that name
            // is dropped without a warning.
            if (names.add(name)) {
                offers.add(new PluginPredicates.Provider(name, slot.id, provider, slot.budget));
            }
        }
        return Collections.unmodifiableList(offers);
    }

    /**
     * The predicates the given plugins offer, by name; where two offer one name the first one wins, with a warning.
     */
    private static Map<String, PluginPredicates.Provider> offered(List<Slot> slots) {
        Map<String, PluginPredicates.Provider> byName = new LinkedHashMap<>();
        for (Slot slot : slots) {
            for (PluginPredicates.Provider provider : slot.offered) {
                PluginPredicates.Provider first = byName.putIfAbsent(provider.name(), provider);
                // This also holds when the same provider object is met twice, which is not warned
                // about. Slots arrive in start order, so the earlier-started plugin wins.
                if (null != first && first != provider) {
                    logger.warn("Plugin '{}' offers predicate 'ext:{}', which plugin '{}' already offers"
                                        + " - the first one wins", slot.id, provider.name(), first.plugin());
                }
            }
        }
        return byName;
    }

    /**
     * Subscribes a plugin's event listeners with its queue capacity and request sample, and says when it receives
     * {@code RequestCompleted} events.
     *
     * @param replace whether its existing subscriptions are replaced by these listeners
     */
    private static void subscribe(Slot slot, List<EventListener> listeners, boolean replace) {
        int capacity = queueCapacity(slot.id);
        double sample = requestSample(slot.id);
        // The union of the event bits of every listener subscribed.
        long bits = 0L;
        if (replace) {
            try {
                bits = FcEventBus.resubscribe(slot.id, listeners, capacity, sample, slot.counters);
            } catch (Throwable t) {
                slot.counters.errors.increment();
                logger.error("Plugin '" + slot.id + "' has an event listener that could not be subscribed", t);
            }
        } else {
            for (EventListener listener : listeners) {
                try {
                    bits |= FcEventBus.subscribe(slot.id, listener, capacity, sample, slot.counters);
                } catch (Throwable t) {
                    slot.counters.errors.increment();
                    logger.error("Plugin '" + slot.id + "' has an event listener that could not be subscribed", t);
                }
            }
        }
        boolean samplesRequests = 0L != (bits & FcEventBus.REQUEST_COMPLETED);
        // A sample of 1.0 means one event per request, hence the warning rather than the info
        // line.
        if (samplesRequests && 1.0 <= sample) {
            logger.warn("Plugin '{}' receives every request as a RequestCompleted event ({} = 1.0) - one"
                                + " event per request; a full queue drops and counts",
                        slot.id, String.format(REQUEST_SAMPLE_PROPERTY, slot.id));
        } else if (samplesRequests) {
            logger.info("Plugin '{}' receives {}% of requests as RequestCompleted events ({})",
                        slot.id, sample * 100, String.format(REQUEST_SAMPLE_PROPERTY, slot.id));
        }
    }

    /**
     * Resubscribes a started plugin's event listeners after a config reload. A plugin that throws listing them keeps
     * the ones it had.
     */
    private static void resubscribe(Slot slot) {
        List<EventListener> listeners;
        try {
            listeners = nonNull(slot.plugin.eventListeners());
        } catch (Throwable t) {
            slot.counters.errors.increment();
            logger.error("Plugin '" + slot.id + "' threw listing its event listeners after a config reload"
                                 + " - it keeps the ones it had", t);
            return;
        }
        if (!listeners.isEmpty() && !slot.manifest.declares(PluginKind.OBSERVE)) {
            logger.error("Plugin '{}' has event listeners after a config reload but does not declare kind 'observe'"
                                 + " - none is subscribed", slot.id);
            // Emptying the list makes the replacing subscribe drop every subscription it had.
            listeners = List.of();
        }
        subscribe(slot, listeners, true);
        FcEventBus.startGuardSummary(runningGuardRules, GUARD_SUMMARY_INTERVAL_MILLIS);
    }

    /**
     * Re-reads the predicates of a plugin that declares {@code decide} after a config reload and reinstalls the
     * predicate index. A plugin that throws listing them keeps the ones it had.
     */
    private static void repredicate(Slot slot) {
        if (!slot.manifest.declares(PluginKind.DECIDE)) {
            return;
        }
        List<GuardPredicateProvider> predicates;
        try {
            predicates = nonNull(slot.plugin.predicates());
            slot.offered = providers(slot, predicates);
        } catch (Throwable t) {
            slot.counters.errors.increment();
            logger.error("Plugin '" + slot.id + "' threw listing its predicates after a config reload"
                                 + " - it keeps the ones it had", t);
            return;
        }
        // The whole index is rebuilt from every started plugin, so first-wins on a shared name
        // still follows start order.
        PluginPredicates.install(offered(started));
    }

    /**
     * Reads the plugin's config file and hands it over, for boot and a reload alike.
     *
     * @return whether the plugin accepted what it was given
     */
    private static boolean configure(Slot slot) {
        String file = slot.manifest.config();
        PluginConfigs.Read read;
        try {
            read = PluginConfigs.read(file);
        } catch (PluginConfigException e) {
            configRefused(slot, e.reasons());
            return false;
        }
        try {
            slot.plugin.configure(read.config());
        } catch (PluginConfigException e) {
            configRefused(slot, e.reasons());
            return false;
        } catch (Throwable t) {
            slot.counters.errors.increment();
            logger.error("Plugin '" + slot.id + "' threw from configure", t);
            configRefused(slot, List.of("configure threw " + t));
            return false;
        }
        // A missing file is accepted, with an empty config, and reported as absent rather than ok.
        slot.configStatus = read.absent() ? CONFIG_ABSENT : CONFIG_OK;
        slot.configErrors = List.of();
        // Updated only when the plugin accepted the config; a refused reload keeps the last
        // accepted time.
        slot.configLoaded = System.currentTimeMillis();
        if (read.absent()) {
            logger.info("Plugin '{}': conf/{} is absent - configured with an empty config", slot.id, file);
        } else {
            logger.info("Plugin '{}': conf/{} accepted", slot.id, file);
        }
        return true;
    }

    private static void configRefused(Slot slot, List<String> reasons) {
        slot.configStatus = CONFIG_REFUSED;
        // Never left empty, so a refused config always has something to report.
        slot.configErrors = null == reasons || reasons.isEmpty() ? List.of("refused, with no reason given")
                : List.copyOf(reasons);
        logger.error("Plugin '{}': conf/{} is refused - {}", slot.id, slot.manifest.config(),
                     String.join("; ", slot.configErrors));
    }

    /**
     * The outcome of {@link #reloadConfig}.
     *
     * @param ok     whether the plugin now holds what the file says
     * @param file   the config file, null when the plugin has none
     * @param state  the plugin's state afterwards
     * @param errors why it did not
     */
    public record ConfigReload(boolean ok, String file, String state, List<String> errors) {
    }

    /**
     * Re-reads a plugin's config file. A started plugin is reconfigured and its listeners and predicates rebound;
     * one that failed on its config while the node runs is started again; any other is left as it is.
     */
    public static synchronized ConfigReload reloadConfig(String id) {
        Slot slot = configurable(id);
        if (null == slot) {
            return new ConfigReload(false, null, null, List.of(noConfigReason(id)));
        }
        String file = slot.manifest.config();
        boolean ok;
        // A started plugin whose new config is refused keeps running and stays STARTED; only its
        // config status becomes refused.
        if (State.STARTED == slot.state) {
            ok = configure(slot);
            if (ok) {
                resubscribe(slot);
                repredicate(slot);
            }
        } else if (running && State.FAILED == slot.state && slot.failedOnConfig) {
            // Seeded with the actions already served, so an existing action keeps its name over
            // the restarted plugin's.
            Map<String, ManagementAction> byName = new LinkedHashMap<>(actions);
            Map<String, PluginEndpoints.Served> served = new LinkedHashMap<>();
            // startOne reads the config file again, so the content just written is what the plugin
            // is given.
            ok = startOne(slot, runningDomain, byName, served);
            if (ok) {
                if (!served.isEmpty()) {
                    // Added beside the endpoints already served rather than replacing them.
                    PluginEndpoints.add(served);
                }
                // Appended last, so on a shared predicate name the plugins started earlier win.
                List<Slot> next = new ArrayList<>(started);
                next.add(slot);
                started = Collections.unmodifiableList(next);
                if (!slot.offered.isEmpty()) {
                    PluginPredicates.install(offered(started));
                }
                actions = Collections.unmodifiableMap(byName);
                FcEventBus.startGuardSummary(runningGuardRules, GUARD_SUMMARY_INTERVAL_MILLIS);
                CoreEvents.pluginStateChanged(slot.id, slot.state.label(), slot.reason);
            }
        } else {
            return new ConfigReload(false, file, slot.state.label(),
                    List.of("plugin '" + id + "' is " + slot.state.label()
                            + (null == slot.reason ? "" : " (" + slot.reason + ")")
                            + " - its config is read when it starts"));
        }
        // Config errors come first; when the config was accepted but start failed they are empty,
        // so the slot's reason is reported instead. String.valueOf guards against a null reason.
        List<String> errors = ok ? List.of()
                : !slot.configErrors.isEmpty() ? slot.configErrors : List.of(String.valueOf(slot.reason));
        CoreEvents.configReloaded(file, ok, -1, errors);
        return new ConfigReload(ok, file, slot.state.label(), errors);
    }

    /**
     * Asks the plugin whether it would accept {@code content} as its config, without applying it.
     *
     * @return the reasons it refuses it; empty when it accepts
     */
    public static List<String> validateConfig(String id, String content) {
        Slot slot = configurable(id);
        if (null == slot) {
            return List.of(noConfigReason(id));
        }
        try {
            // Null content is parsed as empty text. Nothing is stored on the slot, so the config
            // status and the running config do not change.
            slot.plugin.validateConfig(PluginConfigs.parse(slot.manifest.config(), null == content ? "" : content));
            return List.of();
        } catch (PluginConfigException e) {
            // An empty reason list is replaced, so a refusal always carries at least one reason.
            return e.reasons().isEmpty() ? List.of("refused, with no reason given") : e.reasons();
        } catch (Throwable t) {
            slot.counters.errors.increment();
            logger.error("Plugin '" + id + "' threw from validateConfig", t);
            return List.of("validateConfig threw " + t);
        }
    }

    /**
     * The plugin's config file; null when it has none or is refused.
     */
    public static String configFile(String id) {
        Slot slot = configurable(id);
        return null == slot ? null : slot.manifest.config();
    }

    /**
     * The slot with this id when it is not refused and has a config file; null otherwise.
     */
    private static Slot configurable(String id) {
        if (null == id) {
            return null;
        }
        for (Slot slot : loaded()) {
            // The first slot with this id decides, even when it is refused; a later slot with the
            // same id is never reached. The id is trimmed here but not in noConfigReason.
            if (slot.id.equals(id.trim())) {
                return !slot.refused() && null != slot.manifest && null != slot.manifest.config() ? slot : null;
            }
        }
        return null;
    }

    private static String noConfigReason(String id) {
        for (Slot slot : loaded()) {
            if (slot.id.equals(id)) {
                return slot.refused() ? "plugin '" + id + "' is refused: " + slot.reason
                        : "plugin '" + id + "' has no config";
            }
        }
        return "no plugin '" + id + "' on this node";
    }

    /**
     * Records the failure on the slot and logs it.
     */
    private static void fail(Slot slot, State state, String reason, Throwable t) {
        slot.state = state;
        slot.reason = reason;
        if (null == t) {
            logger.error("Plugin '{}' {} - the node runs without it: {}", slot.id, state.label(), reason);
        } else {
            logger.error("Plugin '" + slot.id + "' " + state.label() + " - the node runs without it", t);
        }
    }

    /** A plugin's event queue capacity; {@code 10000} unless its {@value QUEUE_PROPERTY} says otherwise. */
    private static int queueCapacity(String id) {
        // With id "audit" this reads front-cache.plugins.audit.queue.
        String value = FCConfig.getProperty(String.format(QUEUE_PROPERTY, id));
        if (null == value) {
            return FcEventBus.DEFAULT_QUEUE_CAPACITY;
        }
        try {
            int capacity = Integer.parseInt(value.trim());
            // Zero and negative values fall through to the warning and the default, as text that
            // does not parse does.
            if (0 < capacity) {
                return capacity;
            }
        } catch (NumberFormatException e) {
            // logged below
        }
        logger.warn("{} is not a positive number: '{}' - using {}", String.format(QUEUE_PROPERTY, id), value,
                    FcEventBus.DEFAULT_QUEUE_CAPACITY);
        return FcEventBus.DEFAULT_QUEUE_CAPACITY;
    }

    /**
     * The share of requests a plugin receives as {@code RequestCompleted} events; 0.01 unless it is set to a share
     * in (0, 1].
     */
    private static double requestSample(String id) {
        String property = String.format(REQUEST_SAMPLE_PROPERTY, id);
        String value = FCConfig.getProperty(property);
        if (null == value) {
            return RequestCompleted.DEFAULT_SAMPLE;
        }
        try {
            double sample = Double.parseDouble(value.trim());
            // NaN fails both comparisons and Infinity fails the upper bound, so both fall back to
            // 0.01.
            if (0 < sample && sample <= 1) {
                return sample;
            }
        } catch (NumberFormatException e) {
            // logged below
        }
        logger.warn("{} must be a share in (0, 1]: '{}' - using {}", property, value,
                    RequestCompleted.DEFAULT_SAMPLE);
        return RequestCompleted.DEFAULT_SAMPLE;
    }

    /**
     * Unregisters and stops every running plugin; one that fails to stop is logged and does not stop the others.
     *
     * @param shutdown whether the process is going down, as for {@link LanvarenPlugin#stop}
     */
    public static synchronized void stop(boolean shutdown) {
        // Cleared first, so a reloadConfig that runs after stop no longer restarts a plugin that
        // failed on its config.
        running = false;
        // Endpoints and predicates first, then the event bus, then the plugins.
        PluginEndpoints.clear();
        PluginPredicates.clear();
        FcEventBus.stopAll();
        for (Slot slot : started) {
            // Only a plugin whose stop returned is marked STOPPED; one whose stop threw keeps its
            // previous state, though it leaves the started list.
            if (stopQuietly(slot, shutdown)) {
                slot.state = State.STOPPED;
            }
        }
        started = List.of();
        actions = Map.of();
    }

    /**
     * @return whether it stopped; its scheduler is shut down either way
     */
    private static boolean stopQuietly(Slot slot, boolean shutdown) {
        try {
            slot.plugin.stop(shutdown);
            return true;
        } catch (Throwable t) {
            slot.counters.errors.increment();
            logger.error("Plugin '" + slot.id + "' failed to stop", t);
            return false;
        } finally {
            PluginScheduler scheduler = slot.scheduler;
            if (null != scheduler) {
                scheduler.shutdown();
            }
        }
    }

    /** Records the node's mode and hands it to every plugin that has not been refused. */
    public static void modeKnown(NodeMode deployedAs) {
        // Not synchronized. A null mode, or the mode already known, is ignored, so each plugin
        // sees a given mode once per loaded set.
        if (null != deployedAs && deployedAs != mode) {
            mode = deployedAs;
            // Warned once, when the mode first becomes filter.
            if (NodeMode.FILTER == deployedAs && droppedInByDefault) {
                logger.warn("Dropped-in plugins were loaded from LANVAREN_HOME/plugins before the filter started"
                                    + " - in filter mode a node reads a plugin directory only when -D{} or ${} names it",
                            PluginDirectory.DIR_PROPERTY, PluginDirectory.DIR_ENV);
            }
            // One plugin's failure does not keep the mode from the others.
            for (Slot slot : loaded()) {
                if (slot.refused()) {
                    continue;
                }
                try {
                    slot.plugin.onModeKnown(deployedAs);
                } catch (Throwable t) {
                    slot.counters.errors.increment();
                    logger.error("Plugin '" + slot.id + "' failed on mode " + deployedAs, t);
                }
            }
        }
    }

    /** The action a running plugin answers under this name - null when none does. */
    public static ManagementAction managementAction(String name) {
        // The guard matters because Map.of, the value before any start, throws on a null key
        // lookup.
        return null == name ? null : actions.get(name);
    }

    /**
     * Each action's description, by name. An action whose {@code description} throws is described as empty.
     */
    public static Map<String, String> managementActionDescriptions() {
        // A TreeMap, so the descriptions come out sorted by name.
        Map<String, String> descriptions = new TreeMap<>();
        for (Map.Entry<String, ManagementAction> e : actions.entrySet()) {
            try {
                descriptions.put(e.getKey(), e.getValue().description());
            } catch (Throwable t) {
                descriptions.put(e.getKey(), "");
            }
        }
        return descriptions;
    }

    /**
     * The names of the actions the running plugins answer.
     */
    public static Set<String> managementActionNames() {
        // The map is replaced and never changed in place, so this unmodifiable view keeps the
        // actions of the moment it was read.
        return actions.keySet();
    }

    /**
     * Hands the meter registry to every plugin that has not been refused; one that throws is logged and counted and
     * the others still get it.
     */
    public static void bindMeters(Object meterRegistry) {
        for (Slot slot : loaded()) {
            if (slot.refused()) {
                continue;
            }
            try {
                slot.plugin.bindMeters(meterRegistry);
            } catch (Throwable t) {
                slot.counters.errors.increment();
                logger.error("Plugin '" + slot.id + "' failed to register its meters", t);
            }
        }
    }

    /** The ids of the plugins that are running. */
    public static List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (Slot slot : started) {
            ids.add(slot.id);
        }
        return ids;
    }

    /** One {@link PluginStats} per loaded plugin, refused ones included. */
    public static List<PluginStats> stats() {
        List<PluginStats> all = new ArrayList<>();
        for (Slot slot : loaded()) {
            all.add(stats(slot));
        }
        return all;
    }

    /**
     * The ids of every loaded plugin, refused ones included.
     */
    public static List<String> loadedIds() {
        List<String> ids = new ArrayList<>();
        for (Slot slot : loaded()) {
            ids.add(slot.id);
        }
        return ids;
    }

    /** The stats of the plugin with this id, null when there is none. */
    public static PluginStats stats(String id) {
        for (Slot slot : loaded()) {
            if (slot.id.equals(id)) {
                return stats(slot);
            }
        }
        return null;
    }

    private static PluginStats stats(Slot slot) {
        PluginStats stats = new PluginStats();
        stats.setId(slot.id);
        PluginManifest manifest = slot.manifest;
        if (null != manifest) {
            stats.setName(manifest.name());
            stats.setVersion(manifest.version());
            stats.setVendor(manifest.vendor());
            stats.setLicense(manifest.license());
            stats.setPluginApi(manifest.pluginApi());
            List<String> kinds = new ArrayList<>();
            for (PluginKind kind : manifest.kinds()) {
                kinds.add(kind.manifestName());
            }
            stats.setKinds(kinds);
            stats.setRequestPath(manifest.isRequestPath());
        }
        stats.setState(slot.state.label());
        stats.setReason(slot.reason);
        stats.setLegacy(slot.legacy);
        if (slot.isDroppedIn()) {
            stats.setSource("dropped-in");
            stats.setDirectory(slot.directory);
            stats.setJars(new ArrayList<>(slot.jars));
            stats.setPinned(slot.pinned);
        }
        // Only a plugin that declared decide and reached start has a budget; one refused at load
        // has none.
        DecideBudget budget = slot.budget;
        if (null != budget) {
            List<String> names = new ArrayList<>();
            for (PluginPredicates.Provider provider : slot.offered) {
                names.add(provider.name());
            }
            stats.setPredicates(names);
            stats.setDecideState(budget.isOverBudget() ? "over-budget" : "ok");
            stats.setDecideReason(budget.reason());
            // Nanoseconds to microseconds, with the remainder dropped: 2_500_000 ns gives 2500.
            stats.setDecideBudgetMicros(budget.budgetNanos() / 1000L);
            stats.setDecideP99Micros(budget.lastP99Micros());
            stats.setDecideCalls(budget.calls());
            stats.setDecideErrors(budget.errors());
            stats.setDecideSwitchedOff(budget.switchedOff());
            stats.setDecideRetryAt(budget.retryAtMillis());
        }
        // Serve figures appear only for a plugin that declares serve, whether or not it ever
        // started.
        if (null != manifest && manifest.declares(PluginKind.SERVE)) {
            stats.setServes(PluginEndpoints.serves(slot.id));
            stats.setCookies(new ArrayList<>(manifest.cookies()));
            stats.setChallenges(new ArrayList<>(manifest.challenges()));
            stats.setServed(slot.counters.served.sum());
            stats.setServeRefused(slot.counters.serveRefused.sum());
            stats.setServeFailed(slot.counters.serveFailed.sum());
        }
        stats.setEventsDelivered(slot.counters.delivered.sum());
        stats.setEventsDropped(slot.counters.dropped.sum());
        stats.setErrors(slot.counters.errors.sum());
        if (null != manifest && null != manifest.config()) {
            stats.setConfig(manifest.config());
            stats.setConfigStatus(slot.configStatus);
            stats.setConfigErrors(slot.configErrors);
            stats.setConfigLoaded(slot.configLoaded);
        }
        return stats;
    }

    /**
     * A plugin may return null for a contribution list; it is treated as empty.
     */
    private static <T> List<T> nonNull(List<T> list) {
        return null == list ? List.of() : list;
    }

    private static <K, V> Map<K, V> nonNull(Map<K, V> map) {
        return null == map ? Map.of() : map;
    }
}
