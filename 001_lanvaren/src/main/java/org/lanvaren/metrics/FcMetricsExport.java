package org.lanvaren.metrics;

import io.github.resilience4j.micrometer.tagged.TaggedBulkheadMetrics;
import io.github.resilience4j.micrometer.tagged.TaggedCircuitBreakerMetrics;
import io.github.resilience4j.micrometer.tagged.TaggedTimeLimiterMetrics;
import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.FunctionCounter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.micrometer.core.instrument.config.MeterFilter;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;
import io.micrometer.registry.otlp.OtlpConfig;
import io.micrometer.registry.otlp.OtlpMeterRegistry;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.ToLongFunction;

import org.lanvaren.FCConfig;
import org.lanvaren.LanvaRenEngine;
import org.lanvaren.bots.VisitorTypeRequests;
import org.lanvaren.bots.VisitorTypes;
import org.lanvaren.cache.CacheManager;
import org.lanvaren.cache.CacheProcessor;
import org.lanvaren.cache.CacheStats;
import org.lanvaren.cache.FcCacheMetrics;
import org.lanvaren.guard.GuardRule;
import org.lanvaren.guard.GuardRuleEngine;
import org.lanvaren.guard.ratelimit.GuardRateLimiterRegistry;
import org.lanvaren.guard.ratelimit.WindowLimiter;
import org.lanvaren.include.combine.FcCombineMetrics;
import org.lanvaren.io.PluginStats;
import org.lanvaren.plugin.host.LanvarenPlugins;
import org.lanvaren.resilience.FcCommandMetrics;
import org.lanvaren.resilience.FcEventType;
import org.lanvaren.resilience.FcResilienceRegistry;
import org.lanvaren.resilience.FcThreadPools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Everything Front-Cache exports, as one composite registry behind a
 * Prometheus registry and/or an OTLP push registry.
 *
 * Active only while fc.conf sets front-cache.metrics.export to prometheus, otlp
 * or both. Every series this class emits carries the prefix "lanvaren." - a
 * meter filter on the composite registry rewrites each meter id, so the
 * circuit breaker, bulkhead and time limiter meters get it too.
 */
public class FcMetricsExport {

    // fc.conf keys
    static final String EXPORT_KEY    = "front-cache.metrics.export";
    static final String OTLP_URL_KEY  = "front-cache.metrics.otlp.url";
    static final String OTLP_STEP_KEY = "front-cache.metrics.otlp.step";
    static final String OTLP_HEADERS_KEY = "front-cache.metrics.otlp.headers";

    static final String EXPORT_NONE       = "none";
    static final String EXPORT_PROMETHEUS = "prometheus";
    static final String EXPORT_OTLP       = "otlp";
    static final String EXPORT_BOTH       = "both";

    /** One prefix for every series of this product. */
    private static final String PREFIX = "lanvaren.";

    private static final Logger logger = LoggerFactory.getLogger(FcMetricsExport.class);

    /**
     * Volatile because scrape(), registry(), isEnabled() and refresh() read it without the class
     * lock.
     */
    private static volatile FcMetricsExport instance;

    private final CompositeMeterRegistry registry = new CompositeMeterRegistry();

    private final PrometheusMeterRegistry prometheus; // null when OTLP-only
    private final OtlpMeterRegistry otlp;             // null when Prometheus-only

    /** Builds the registries. */
    private FcMetricsExport(boolean withPrometheus, boolean withOtlp) {
        // prefix every meter name, so the circuit-breaker/bulkhead/time-limiter meters
        // (fixed names inside the library) carry the prefix too
        registry.config().meterFilter(new MeterFilter() {
            public Meter.Id map(Meter.Id id) {
                // An id that already starts with "lanvaren." passes unchanged, so a meter
                // registered under the full name is not prefixed twice, e.g.
                // "lanvaren.cache.reads" stays as it is.
                return id.getName().startsWith(PREFIX) ? id
                       : id.withName(PREFIX + id.getName());
            }
        });

        prometheus = withPrometheus ? new PrometheusMeterRegistry(PrometheusConfig.DEFAULT) : null;
        otlp = withOtlp ? new OtlpMeterRegistry(otlpConfig(), Clock.SYSTEM) : null;

        // Each added child registry receives every meter registered on the composite.
        if (null != prometheus) registry.add(prometheus);
        if (null != otlp)       registry.add(otlp);
    }

    /**
     * Wires the export if the configuration asks for it; a no-op otherwise.
     */
    public static synchronized void start() {
        // Idempotent: a second call while running changes nothing.
        if (null != instance) return; // idempotent

        // The mode is trimmed and lowercased, so " Both" selects both registries.
        String mode = FCConfig.getProperty(EXPORT_KEY, EXPORT_NONE).trim().toLowerCase();
        boolean withPrometheus = EXPORT_PROMETHEUS.equals(mode) || EXPORT_BOTH.equals(mode);
        boolean withOtlp       = EXPORT_OTLP.equals(mode)       || EXPORT_BOTH.equals(mode);

        if (!withPrometheus && !withOtlp) {
            // An explicit "none" stays silent; any other unknown value is logged and leaves the
            // export off.
            if (!EXPORT_NONE.equals(mode))
                logger.warn(EXPORT_KEY + "=" + mode + " is not one of " + EXPORT_NONE + "|" + EXPORT_PROMETHEUS
                            + "|" + EXPORT_OTLP + "|" + EXPORT_BOTH + " - metrics export stays OFF");
            return;
        }

        // Without a URL only OTLP is dropped. If Prometheus was not asked for either, no instance
        // is created.
        if (withOtlp && isEmpty(FCConfig.getProperty(OTLP_URL_KEY))) {
            logger.error(EXPORT_KEY + " asks for OTLP but " + OTLP_URL_KEY + " is not set"
                         + " - OTLP export is disabled (a push registry with no endpoint just logs failures)");
            withOtlp = false;
            if (!withPrometheus) return;
        }

        // The instance is published only after every meter is bound, so scrape() and refresh(),
        // which read it without the lock, never see a half-bound export.
        FcMetricsExport export = new FcMetricsExport(withPrometheus, withOtlp);
        export.bindMeters();
        instance = export;

        logger.info("Metrics export started: prometheus=" + withPrometheus
                    + " otlp=" + withOtlp + " (all series prefixed " + PREFIX + ")");
    }

    /** Shuts the registries down. */
    public static synchronized void stop() {
        if (null == instance) return;
        // Clearing the instance lets a later start() build a fresh export.
        instance.registry.close();
        instance = null;
    }

    /** Is the export running on this node? */
    public static boolean isEnabled() {
        return null != instance;
    }

    /**
     * The Prometheus exposition of this node's own registry, or {@code null} when
     * the export is off or the Prometheus registry is not part of it.
     */
    public static String scrape() {
        // The local copy keeps a concurrent stop() from nulling the instance between the check and
        // the use.
        FcMetricsExport local = instance;
        if (null == local) return null;
        // Null while OTLP-only, since there is no Prometheus registry to scrape.
        return null == local.prometheus ? null : local.prometheus.scrape();
    }

    /**
     * The composite registry. Null while the export is off.
     */
    static MeterRegistry registry() {
        FcMetricsExport local = instance;
        return null == local ? null : local.registry;
    }

    private void bindMeters() {
        // every fault-tolerance primitive exports itself, by name
        TaggedCircuitBreakerMetrics.ofCircuitBreakerRegistry(FcResilienceRegistry.circuitBreakerRegistry())
                .bindTo(registry);
        TaggedBulkheadMetrics.ofBulkheadRegistry(FcResilienceRegistry.bulkheadRegistry()).bindTo(registry);
        TaggedTimeLimiterMetrics.ofTimeLimiterRegistry(FcResilienceRegistry.timeLimiterRegistry()).bindTo(registry);

        // commands + pools may not exist yet - refresh() binds them once they do
        bindCommandMetrics();
        bindThreadPools();
        // the read counters bind here; the occupancy gauges wait for a cache processor
        bindCacheMetrics();
        // include-combining: the batch/member/error counters
        bindCombineMetrics();
        // guard rules and rate limiters that exist now; refresh() picks up later ones
        bindGuardMetrics();
        bindVisitorTypeMetrics();

        // JVM/process baseline
        bindJvmMetrics();

        // per-plugin supervision meters
        bindPluginMetrics();
        // and what plugins registered themselves
        LanvarenPlugins.bindMeters(registry);
    }

    /** Memory, CPU and uptime. */
    private void bindJvmMetrics() {
        new JvmMemoryMetrics().bindTo(registry);
        new ProcessorMetrics().bindTo(registry);
        new UptimeMetrics().bindTo(registry);
    }

    /**
     * The cache: reads by {@code result} + {@code tier} (the counters, bound once), and,
     * once a cache processor exists, its occupancy per tier - {@code cache.entries},
     * {@code cache.evictions}, {@code cache.content.bytes}, {@code cache.disk.bytes}.
     * A tier statistic reported as -1 is not supported and gets no meter.
     */
    private boolean cacheBound = false;

    private synchronized void bindCacheMetrics() {
        if (!cacheReadsBound) {
            // the counters bind exactly once - FcCacheMetrics is a static holder
            cacheReadsBound = true;
            for (FcCacheMetrics.Outcome outcome : FcCacheMetrics.Outcome.values()) {
                FunctionCounter.builder("cache.reads",
                        outcome, o -> FcCacheMetrics.count(o))
                        .description("Cache reads by outcome, since JVM start")
                        .tags(Tags.of("result", outcome.getResult(), "tier", outcome.getTier()))
                        .register(registry);
            }
        }

        // The read counters above are bound even while no cache processor exists yet.
        if (cacheBound) return;

        CacheProcessor processor = CacheManager.existingInstance();
        if (null == processor) return; // no cache processor yet - a later refresh() binds

        CacheStats stats = processor.getCacheStats();
        // This is marked only after getCacheStats() returned, so a throw leaves it unset and the
        // next refresh() tries again.
        cacheBound = true;

        // The -1 check runs once, at bind time. A tier that reports -1 then never gets its meter,
        // even if it reports a value later.
        if (-1 != stats.getL1Entries()) {
            cacheGauge("cache.entries", "Entries currently cached", Tags.of("tier", "L1"),
                    s -> s.getL1Entries());
        }
        if (-1 != stats.getL1Evictions()) {
            // This counter reads through the processor seen at bind time, unlike the gauges, which
            // look the processor up again on every scrape.
            FunctionCounter.builder("cache.evictions", processor, p -> p.getCacheStats().getL1Evictions())
                    .description("Entries evicted from the in-memory tier, since JVM start")
                    .tags(Tags.of("tier", "L1"))
                    .register(registry);
        }
        if (-1 != stats.getL1ContentBytes()) {
            cacheGauge("cache.content.bytes", "Bytes of response content held in the in-memory tier",
                    Tags.of("tier", "L1"), s -> s.getL1ContentBytes());
        }
        if (-1 != stats.getL2Entries()) {
            cacheGauge("cache.entries", "Entries currently cached", Tags.of("tier", "L2"),
                    s -> s.getL2Entries());
        }
        if (-1 != stats.getL2DiskBytes()) {
            cacheGauge("cache.disk.bytes", "Bytes the on-disk tier occupies", Tags.of("tier", "L2"),
                    s -> s.getL2DiskBytes());
        }
    }

    private boolean cacheReadsBound = false;

    /**
     * One cache gauge, its source re-read from {@link CacheManager#existingInstance()} at
     * scrape time - never the instance captured when the gauge was registered. NaN while
     * no cache processor exists.
     */
    private void cacheGauge(String name, String description, Tags tags,
                            ToLongFunction<CacheStats> read) {
        // The supplier form holds no state object, so there is no weak reference to lose; the
        // gauge reads NaN only while no processor exists.
        Gauge.builder(name, () -> {
            CacheProcessor current = CacheManager.existingInstance();
            return null == current ? Double.NaN : (double) read.applyAsLong(current.getCacheStats());
        })
                .description(description)
                .tags(tags)
                .register(registry);
    }

    private void bindCommandMetrics() {
        for (FcCommandMetrics metrics : FcCommandMetrics.all()) bindCommand(metrics);
    }

    /** commandKeys already wired - refresh() asks for the whole set every time. */
    private final Map<String, Boolean> boundCommands  = new HashMap<String, Boolean>();
    private final Map<String, Boolean> boundPools     = new HashMap<String, Boolean>();

    /**
     * One command, bound once - idempotent by key, refresh() asks again and again.
     *
     * Every meter is a function over FcCommandMetrics: a counter per event type tagged
     * by {command, event}, the concurrent-execution gauge and the latency gauges.
     */
    private synchronized void bindCommand(FcCommandMetrics metrics) {
        // Binding is keyed by command key, so a second metrics object with an already bound key
        // gets no meters.
        if (Boolean.TRUE.equals(boundCommands.get(metrics.getCommandKey()))) return;
        boundCommands.put(metrics.getCommandKey(), Boolean.TRUE);

        Tags commandTag = Tags.of("command", metrics.getCommandKey());

        for (FcEventType event : FcEventType.values()) {
            // The event tag is the enum name lowercased with '_' turned into '-', e.g. a constant
            // A_B becomes "a-b".
            FunctionCounter.builder("command.events", metrics, m -> m.getTotalCount(event))
                    .description("Command executions by outcome, since JVM start")
                    .tags(commandTag.and("event", event.name().toLowerCase().replace('_', '-')))
                    .register(registry);
        }

        // Micrometer gauges keep only a weak reference to their object by default and read NaN
        // once it is collected; the strong reference keeps the command metrics reachable.
        Gauge.builder("command.concurrent.executions", metrics, FcCommandMetrics::getCurrentConcurrentExecutionCount)
                .description("Commands executing right now")
                .tags(commandTag)
                .strongReference(true)
                .register(registry);

        // a Gauge per quantile, all reading one cached snapshot: separate readings per
        // gauge would neither be cheap nor mutually consistent
        LatencySnapshotCache latency = new LatencySnapshotCache(metrics);

        // The mean is divided by 1000 for the seconds series, e.g. 250 becomes 0.25.
        Gauge.builder("command.latency.seconds", latency, c -> c.get().getMean() / 1000.0)
                .description("Mean command latency over the rolling window")
                .tags(commandTag.and("quantile", "mean"))
                .strongReference(true)
                .register(registry);

        // Each string is both the quantile tag and the lookup key into getPercentiles(). A key the
        // snapshot lacks reads 0 through value().
        for (String percentile : new String[] {"50", "90", "95", "99", "99.5", "100"}) {
            Gauge.builder("command.latency.seconds", latency,
                      c -> value(c.get().getPercentiles().get(percentile)) / 1000.0)
                    .description("Command latency percentile over the rolling window")
                    .tags(commandTag.and("quantile", percentile))
                    .strongReference(true)
                    .register(registry);
        }
    }

    /**
     * One percentile snapshot, shared by all the gauges of a command - recomputing
     * the histogram per percentile would be both expensive and inconsistent.
     * Kept for one second.
     */
    private static final class LatencySnapshotCache {
        private static final long TTL_NANOS = 1_000_000_000L;
        private final FcCommandMetrics metrics;
        private volatile FcCommandMetrics.LatencySnapshot snapshot;
        private volatile long takenNanos;

        LatencySnapshotCache(FcCommandMetrics metrics) { this.metrics = metrics; }

        FcCommandMetrics.LatencySnapshot get() {
            FcCommandMetrics.LatencySnapshot current = snapshot;
            long now = System.nanoTime();
            // A null snapshot forces the first read. The nanoTime difference stays correct across
            // wrap-around. Two readers racing here at worst take two snapshots, and the later one
            // wins.
            if (null == current || TTL_NANOS < now - takenNanos) {
                current = metrics.latencySnapshot();
                snapshot = current;
                takenNanos = now;
            }
            return current;
        }
    }

    // -- the guard layer ---------------------------------------------------------------------

    /** What the guard layer has already bound - refresh() asks again and again. */
    private final Map<String, Boolean> boundGuardRules      = new HashMap<String, Boolean>();
    private final Map<String, Boolean> boundRateLimitBuckets = new HashMap<String, Boolean>();

    /** visitor types already bound - one counter per type, and the set grows with the config. */
    private final Map<String, Boolean> boundVisitorTypes    = new HashMap<String, Boolean>();

    /**
     * `visitor.requests`, by {type} - read from the counters in VisitorTypeRequests.
     */
    private synchronized void bindVisitorTypeMetrics() {
        // a declared type with no traffic yet is worth seeing as a zero rather than a missing line
        Set<String> names = new LinkedHashSet<String>();
        // "bot" and "guest" are always bound. The LinkedHashSet drops duplicates and keeps this
        // order.
        names.add("bot");
        names.add("guest");
        names.addAll(VisitorTypes.active().declared().keySet());
        names.addAll(VisitorTypeRequests.names()); // and anything a replaced ruleset used to declare

        for (String type : names) {
            // Bound types are never removed, so a type dropped from the config keeps its counter.
            if (Boolean.TRUE.equals(boundVisitorTypes.get(type))) continue;
            boundVisitorTypes.put(type, Boolean.TRUE);

            // reads the counters at scrape time
            FunctionCounter
                    .builder("visitor.requests", type, t -> VisitorTypeRequests.requests(t))
                    .description("Top-level requests by visitor type - the type bots.conf decided, a declared type or bot / guest")
                    .tags(Tags.of("type", type))
                    .register(registry);
        }
    }

    /**
     * `include.combine.*` - how many combined origin calls there were and why, how
     * includes were resolved, and how many combine envelopes were rejected as malformed.
     */
    private boolean combineBound = false;

    private synchronized void bindCombineMetrics() {
        // The combine counters cover every enum value up front, so binding once is enough.
        if (combineBound) return;
        combineBound = true;

        for (FcCombineMetrics.Batch outcome
                : FcCombineMetrics.Batch.values()) {
            FunctionCounter
                    .builder("include.combine.batches", outcome, o -> FcCombineMetrics.count(o))
                    .description("Combined origin calls by outcome, since JVM start")
                    .tags(Tags.of("result", outcome.getResult()))
                    .register(registry);
        }
        for (FcCombineMetrics.Member outcome
                : FcCombineMetrics.Member.values()) {
            FunctionCounter
                    .builder("include.combine.members", outcome, o -> FcCombineMetrics.count(o))
                    .description("Combinable includes by how they were resolved, since JVM start")
                    .tags(Tags.of("result", outcome.getResult()))
                    .register(registry);
        }
        for (FcCombineMetrics.Error kind
                : FcCombineMetrics.Error.values()) {
            FunctionCounter
                    .builder("include.combine.errors", kind, k -> FcCombineMetrics.count(k))
                    .description("Combine envelopes rejected as malformed, since JVM start - an origin bug")
                    .tags(Tags.of("kind", kind.getKind()))
                    .register(registry);
        }
    }

    /**
     * Per-plugin supervision meters: state, errors, dropped events, and the decide
     * and serve meters for plugins that declare those kinds.
     */
    private void bindPluginMetrics() {
        // This runs only from bindMeters(), not from refresh(), so it covers just the plugins
        // loaded when the export starts.
        for (String id : LanvarenPlugins.loadedIds()) {
            Tags tags = Tags.of("plugin", id);

            // Reads 1.0 only while the plugin's state is "started".
            Gauge.builder("plugin.state", id, FcMetricsExport::pluginStarted)
                    .description("1 while the plugin is started, 0 when it failed, was refused or is stopped")
                    .tags(tags)
                    .register(registry);

            FunctionCounter
                    .builder("plugin.errors", id, i -> pluginStat(i, PluginStats::getErrors))
                    .description("Exceptions a plugin threw into the node - start, stop, its listeners, its contributions")
                    .tags(tags)
                    .register(registry);

            FunctionCounter
                    .builder("plugin.events.dropped", id, i -> pluginStat(i, PluginStats::getEventsDropped))
                    .description("Events a plugin's listeners did not receive because their queue was full")
                    .tags(tags)
                    .register(registry);

            // The declared kinds are read once here; later changes to them add or remove no
            // meters.
            PluginStats declared = LanvarenPlugins.stats(id);
            // a `decide` declaration earns the call counters and the timing gauges
            if (null != declared && declared.getKinds().contains("decide")) {
                bindDecideMetrics(id, tags);
            }

            // a plugin that handles HTTP gets a request counter per outcome
            if (null != declared && declared.getKinds().contains("serve")) {
                // All three serve counters share one name and the same tag keys {plugin, outcome};
                // Prometheus needs the same label set for every series of a name.
                FunctionCounter
                        .builder("plugin.serve.requests", id, i -> pluginStat(i, PluginStats::getServed))
                        .description("Requests to /fc-x/<plugin>/ - answered by the plugin, refused before it (over its concurrency cap or body limit), or failed by it")
                        .tags(tags.and("outcome", "served"))
                        .register(registry);
                FunctionCounter
                        .builder("plugin.serve.requests", id, i -> pluginStat(i, PluginStats::getServeRefused))
                        .description("Requests to /fc-x/<plugin>/ - answered by the plugin, refused before it (over its concurrency cap or body limit), or failed by it")
                        .tags(tags.and("outcome", "refused"))
                        .register(registry);
                FunctionCounter
                        .builder("plugin.serve.requests", id, i -> pluginStat(i, PluginStats::getServeFailed))
                        .description("Requests to /fc-x/<plugin>/ - answered by the plugin, refused before it (over its concurrency cap or body limit), or failed by it")
                        .tags(tags.and("outcome", "failed"))
                        .register(registry);
            }
        }
    }

    private void bindDecideMetrics(String id, Tags tags) {
        FunctionCounter
                .builder("plugin.decide.calls", id, i -> pluginStat(i, PluginStats::getDecideCalls))
                .description("Calls into a plugin's ext: predicates, on the request thread")
                .tags(tags)
                .register(registry);

        FunctionCounter
                .builder("plugin.decide.errors", id, i -> pluginStat(i, PluginStats::getDecideErrors))
                .description("Calls into a plugin's ext: predicates that threw - the rule did not match")
                .tags(tags)
                .register(registry);

        FunctionCounter
                .builder("plugin.decide.switched.off", id, i -> pluginStat(i, PluginStats::getDecideSwitchedOff))
                .description("Times a plugin was switched off for going over its decide budget or throwing")
                .tags(tags)
                .register(registry);

        // microseconds to seconds; a negative p99 means none measured
        Gauge.builder("plugin.decide.p99", id, i -> {
                    PluginStats stats = LanvarenPlugins.stats(i);
                    // A missing plugin or a negative p99 reads NaN. Otherwise microseconds become
                    // seconds, e.g. 2500 gives 0.0025.
                    return null == stats || 0 > stats.getDecideP99Micros()
                            ? Double.NaN
                            : stats.getDecideP99Micros() / 1e6;
                })
                .description("The p99 of a plugin's ext: predicates over the last minute judged, against its decide budget")
                .baseUnit("seconds")
                .tags(tags)
                .register(registry);

        Gauge.builder("plugin.decide.over.budget", id, i -> {
                    PluginStats stats = LanvarenPlugins.stats(i);
                    // This is 1.0 only while the state is exactly "over-budget"; every other
                    // state, and a missing plugin, reads 0.0.
                    return null != stats && "over-budget".equals(stats.getDecideState()) ? 1.0 : 0.0;
                })
                .description("1 while a plugin is switched off for going over its decide budget - the rules naming its predicates do not match")
                .tags(tags)
                .register(registry);
    }

    private static double pluginStarted(String id) {
        PluginStats stats = LanvarenPlugins.stats(id);
        // Only the exact state "started" reads 1.0.
        return null != stats && "started".equals(stats.getState()) ? 1.0 : 0.0;
    }

    private static double pluginStat(String id, ToLongFunction<PluginStats> stat) {
        PluginStats stats = LanvarenPlugins.stats(id);
        // A plugin with no stats reads 0.0 rather than NaN.
        return null == stats ? 0.0 : stat.applyAsLong(stats);
    }

    /** Guard rules and rate limiters bound so far are skipped - refresh() adds new ones. */
    private synchronized void bindGuardMetrics() {
        // With no engine nothing is marked, so a later refresh() binds both the rules and the rate
        // limiters.
        LanvaRenEngine engine = LanvaRenEngine.existingInstance();
        if (null == engine) return; // the engine is not up yet

        GuardRuleEngine guards = engine.getGuardRuleEngine();
        // A missing rule engine skips only the rules; the rate limiters below are still bound.
        if (null != guards) for (GuardRule rule : guards.getRules()) {
            String name = rule.getName();
            // The key pairs the name with the result, so a reload that changes a rule's result
            // adds a second series. The series for the old result stays registered.
            String result = resultOf(rule);
            String key  = name + "|" + result;
            if (Boolean.TRUE.equals(boundGuardRules.get(key))) continue;
            boundGuardRules.put(key, Boolean.TRUE);

            // one counter per (name, result), summing the hits of the current rules of that
            // name and result at scrape time - a rule dropped by a reload reads as zero
            FunctionCounter
                    .builder("guard.actions", name, n -> guardHits(n, result))
                    .description("Requests matched by a guard rule, since the rules were last loaded")
                    .tags(Tags.of("name", name, "result", result))
                    .register(registry);
        }

        // one takeover counter per rate-limit bucket
        for (WindowLimiter limiter : GuardRateLimiterRegistry.getLimiters()) {
            String bucket = limiter.getBucket();
            if (Boolean.TRUE.equals(boundRateLimitBuckets.get(bucket))) continue;
            boundRateLimitBuckets.put(bucket, Boolean.TRUE);

            FunctionCounter
                    .builder("guard.ratelimit.takeovers", bucket, b -> rateLimitTakeovers(b))
                    .description("Rate-limit slot takeovers - a rising rate means the slot array is undersized")
                    .tags(Tags.of("name", bucket))
                    .register(registry);
        }
    }

    /** one rule's hits, summed over the rules carrying its name. */
    private static double guardHits(String name, String result) {
        LanvaRenEngine engine = LanvaRenEngine.existingInstance();
        if (null == engine) return 0.0;
        GuardRuleEngine guards = engine.getGuardRuleEngine();
        if (null == guards) return 0.0;

        long hits = 0;
        for (GuardRule rule : guards.getRules())
            if (name.equals(rule.getName()) && result.equals(resultOf(rule))) hits += rule.getHits();
        return hits;
    }

    private static double rateLimitTakeovers(String bucket) {
        for (WindowLimiter limiter : GuardRateLimiterRegistry.getLimiters())
            if (bucket.equals(limiter.getBucket())) return limiter.getTakeovers();
        return 0.0;
    }

    /** how a rule's decisions land: "dry-run", the action's disposition, or "allowed". */
    static String resultOf(GuardRule rule) {
        // Dry-run wins over the action's disposition. A null disposition reads as "allowed".
        if (rule.isDryRun()) return "dry-run";
        String disposition = rule.getAction().getDisposition();
        return null != disposition ? disposition : "allowed";
    }

    /**
     * ExecutorServiceMetrics over the node's own pools, plus their rejection counts.
     */
    private synchronized void bindThreadPools() {
        for (String poolKey : FcThreadPools.all()) {
            // A pool is marked only once it exists, so a pool key without a pool is retried on
            // every refresh().
            if (Boolean.TRUE.equals(boundPools.get(poolKey))) continue;

            ThreadPoolExecutor pool = FcThreadPools.existing(poolKey);
            if (null == pool) continue; // not created yet - refresh() gets it

            boundPools.put(poolKey, Boolean.TRUE);

            // The pool key doubles as the executor name in the binder's series.
            new ExecutorServiceMetrics(pool, poolKey, Tags.empty()).bindTo(registry);

            // the rejection count the binder does not know
            FunctionCounter
                    .builder("threadpool.rejections", poolKey, FcThreadPools::rejectionCount)
                    .description("Origin calls rejected because the pool was saturated, since JVM start")
                    .tags(Tags.of("pool", poolKey))
                    .register(registry);
        }
    }

    /**
     * Binds what appears lazily: new commands, pools, the cache processor, guard rules,
     * rate limiters and visitor types.
     */
    public static void refresh() {
        // Each bind method locks on the export, so a refresh() running alongside bindMeters() or
        // another refresh() is serialized.
        FcMetricsExport local = instance;
        if (null == local) return; // export off - nothing is bound, nothing to refresh
        local.bindCommandMetrics();
        local.bindThreadPools();
        // The read counters and the occupancy gauges each guard themselves with their own flag, so
        // calling this again is harmless.
        local.bindCacheMetrics(); // creates occupancy gauges once the processor exists - idempotent
        local.bindGuardMetrics();
        local.bindVisitorTypeMetrics();
    }

    // ---------------------------------------------------------------------
    // the OTLP registry: its settings as explicit values from fc.conf, fed by a
    // plain anonymous OtlpConfig
    // ---------------------------------------------------------------------

    private static OtlpConfig otlpConfig() {
        final String url = FCConfig.getProperty(OTLP_URL_KEY, "");
        // An empty or unreadable step falls back to 60 s in parseStep().
        final Duration step = parseStep(FCConfig.getProperty(OTLP_STEP_KEY, "60s"));
        final Map<String, String> headers = parseHeaders(FCConfig.getProperty(OTLP_HEADERS_KEY, ""));

        return new OtlpConfig() {
            // Returning null for every key leaves each OTLP setting except url, step and headers
            // at the library default, so fc.conf cannot reach those other settings.
            @Override public String get(String k) { return null; } // everything else takes the defaults
            @Override public String url() { return url; }
            @Override public Duration step() { return step; }
            @Override public Map<String, String> headers() { return headers; }
        };
    }

    /**
     * "30s" / "1m" / "500ms" / bare seconds; anything unreadable falls back to 60s.
     */
    static Duration parseStep(String value) {
        // Null and blank input both fail to parse and fall back to 60 s.
        String s = null == value ? "" : value.trim();
        try {
            // "ms" must be tested before "s" and "m", since "500ms" also ends in "s". Examples:
            // "500ms" gives 500 ms, "30s" gives 30 s, "1m" gives 60 s, "90" gives 90 s.
            if      (s.endsWith("ms")) return Duration.ofMillis(Long.parseLong(s.substring(0, s.length() - 2).trim()));
            else if (s.endsWith("s"))  return Duration.ofSeconds(Long.parseLong(s.substring(0, s.length() - 1).trim()));
            else if (s.endsWith("m"))  return Duration.ofMinutes(Long.parseLong(s.substring(0, s.length() - 1).trim()));
            return Duration.ofSeconds(Long.parseLong(s)); // bare number = seconds
        } catch (RuntimeException e) {
            logger.warn("Can't read " + OTLP_STEP_KEY + "=" + value + " - using 60s");
            return Duration.ofSeconds(60);
        }
    }

    /** "k=v,k2=v2" -> {k:v,...}. */
    static Map<String, String> parseHeaders(String value) {
        Map<String, String> headers = new HashMap<String, String>();
        if (isEmpty(value)) return headers;

        // Pairs are split on commas, so a header value cannot contain one. The key is cut at the
        // first '=' only, so "a=b=c" becomes key "a" with value "b=c". A repeated key keeps its
        // last value.
        for (String pair : value.split(",")) {
            int eq = pair.indexOf('=');
            // An index of 0 ("=v") or -1 ("v") both mean there is no key.
            if (eq < 1) continue; // no "key=" at all: not a header, leave it alone

            headers.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        // Only the header names are logged, not their values.
        if (!headers.isEmpty()) logger.debug("OTLP headers configured: " + headers.keySet());
        return headers;
    }

    /**
     * A missing percentile reads as 0.
     */
    private static long value(Long boxed) { return null == boxed ? 0 : boxed.longValue(); }

    /**
     * A string of only whitespace counts as empty.
     */
    private static boolean isEmpty(String value) { return null == value || 0 == value.trim().length(); }
}
