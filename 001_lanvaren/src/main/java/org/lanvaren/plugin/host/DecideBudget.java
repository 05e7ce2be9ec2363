package org.lanvaren.plugin.host;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongSupplier;

import org.HdrHistogram.Histogram;
import org.HdrHistogram.Recorder;
import org.lanvaren.FCConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One plugin's budget on the decide path. Every measured call goes into a per-minute
 * HDR histogram (the recorder resets with every interval read), and a minute that ended
 * with a p99 over the budget, or with more than 1% errors, switches the plugin off for
 * five minutes: while off its predicates are not called and the rules naming them do
 * not match. The switch-off is logged as an error and published as a plugin-state event.
 */
final class DecideBudget {

    private static final Logger logger = LoggerFactory.getLogger(DecideBudget.class);

    /** Property naming a plugin's budget - see {@link #budgetNanos(String)}. */
    static final String BUDGET_PROPERTY = "front-cache.plugins.%s.decide-budget";

    /** The default p99 ceiling before switch-off, in microseconds. */
    static final long DEFAULT_BUDGET_MICROS = 200;

    /** The judging interval - one minute. */
    static final long WINDOW_NANOS = TimeUnit.MINUTES.toNanos(1);

    /** How long the switch-off lasts before the next call tries again - five minutes. */
    static final int OFF_MINUTES = 5;

    /** The minimum of calls in a minute for a verdict - too few calls keep the plugin where it is. */
    static final long MIN_CALLS = 100;

    /** Highest trackable value: one minute - recorded values are clamped to it. */
    private static final long HIGHEST_TRACKABLE_NANOS = TimeUnit.SECONDS.toNanos(60);

    /** The clock - replaceable, e.g. by a fake one in tests. */
    static volatile LongSupplier nanoClock = System::nanoTime;

    private final String plugin;
    private final long budgetNanos;
    /**
     * The recorder keeps 2 significant digits up to one minute. Larger values cannot be recorded,
     * hence clamp().
     */
    private final Recorder recorder = new Recorder(HIGHEST_TRACKABLE_NANOS, 2);
    private final AtomicLong windowStart;
    private final LongAdder windowErrors = new LongAdder();
    private final AtomicBoolean errorLogged = new AtomicBoolean();
    private final LongAdder calls = new LongAdder();
    private final LongAdder errors = new LongAdder();
    private final LongAdder switchedOff = new LongAdder();

    /** Clock time (nanos) the switch-off ends - 0 while on. */
    private final AtomicLong offUntil = new AtomicLong();

    private volatile long retryAtMillis;
    private volatile String reason;
    private volatile double lastP99Micros = -1;

    DecideBudget(final String plugin) {
        this(plugin, budgetNanos(plugin));
    }

    DecideBudget(final String plugin, final long budgetNanos) {
        this.plugin = plugin;
        this.budgetNanos = budgetNanos;
        // The first minute is counted from construction.
        this.windowStart = new AtomicLong(nanoClock.getAsLong());
    }

    /** The configured budget of a plugin - or the 200us default. */
    static long budgetNanos(final String plugin) {
        final String property = String.format(BUDGET_PROPERTY, plugin);
        final String value = FCConfig.getProperty(property);

        if (null == value || value.isBlank())
            return TimeUnit.MICROSECONDS.toNanos(DEFAULT_BUDGET_MICROS);

        final long nanos = parseDuration(value);

        if (0 < nanos) return nanos;

        logger.warn("{} is not a duration: '{}' - using {}us (write e.g. 200us, 0.5ms, or a number of microseconds)",
                property, value, DEFAULT_BUDGET_MICROS);

        return TimeUnit.MICROSECONDS.toNanos(DEFAULT_BUDGET_MICROS);
    }

    /** "200us", "0.5ms", "250ns", "200" (-> micros) -> nanos, or -1. */
    static long parseDuration(final String value) {
        // Mapping µ to u makes "200µs" read like "200us". The "us" branch keeps the micro scale of
        // 1e3.
        final String v = value.trim().toLowerCase(Locale.ROOT).replace('\u00b5', 'u');
        double scale = 1e3; // bare number = micros
        String number = v;

        if (v.endsWith("ns")) {
            scale = 1;
            number = v.substring(0, v.length() - 2);
        } else if (v.endsWith("us")) {
            number = v.substring(0, v.length() - 2);
        } else if (v.endsWith("ms")) {
            scale = 1e6;
            number = v.substring(0, v.length() - 2);
        }

        try {
            final double n = Double.parseDouble(number.trim());
            final long nanos = Math.round(n * scale);

            // "0.5ms" gives 0.5 × 1e6 = 500000ns. "0.0001ns" rounds to 0 and gives -1, as do NaN
            // and negatives.
            return n > 0 && nanos > 0 ? nanos : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The admission ruling - is the predicate of this plugin called at all. */
    boolean admits() {
        final long until = this.offUntil.get();

        if (0 == until)
            return true;

        final long now = nanoClock.getAsLong();
        // nanoTime values are compared by their difference because the clock may wrap.
        if (now - until < 0) // overflow-safe nanoTime comparison
            return false; // still switched off

        // Five minutes are over: one call tries again - and takes a fresh interval with it.
        if (this.offUntil.compareAndSet(until, 0)) {
            this.recorder.reset();
            this.windowErrors.reset();
            this.windowStart.set(now);
            this.retryAtMillis = 0;

            logger.warn("Plugin '{}': its predicates are tried again after {} minutes switched off ({})",
                    this.plugin, OFF_MINUTES, this.reason);

            CoreEvents.pluginStateChanged(this.plugin, "started",
                    "its predicates are tried again after being switched off");
        }

        return true;
    }

    /** A measured call that returned. */
    void record(final long nanos) {
        this.calls.increment();
        this.recorder.recordValue(clamp(nanos));

        maybeJudge();
    }

    /**
     * A measured call that threw: the time counts, and the error counts both in the
     * total and in the current minute. The throwable is logged at most once a minute.
     */
    void failed(final long nanos, final Throwable t, final String predicate) {
        this.calls.increment();
        this.errors.increment();
        this.windowErrors.increment();
        this.recorder.recordValue(clamp(nanos));

        if (this.errorLogged.compareAndSet(false, true))
            logger.error("Plugin '" + this.plugin + "': predicate '" + predicate + "'" +
                    " threw - the rules naming it do not match that request (logged once a minute)", t);

        maybeJudge();
    }

    private void maybeJudge() {
        final long start = this.windowStart.get();
        final long now = nanoClock.getAsLong();

        // Only the thread that moves windowStart judges. The new minute starts at now, not at
        // start + one minute, and a quiet minute is judged only at the next call.
        if (now - start < WINDOW_NANOS || !this.windowStart.compareAndSet(start, now))
            return;

        judge(now);
    }

    private void judge(final long now) {
        final Histogram minute = this.recorder.getIntervalHistogram();
        final long n = minute.getTotalCount();
        final long failed = this.windowErrors.sumThenReset();

        this.errorLogged.set(false); // new minute, new error log

        // The interval histogram has already been read and reset, so a minute's calls never carry
        // over, even when there were too few for a verdict.
        if (n < MIN_CALLS)
            return; // too few facts - judge again next minute

        final long p99 = minute.getValueAtPercentile(99);
        this.lastP99Micros = p99 / 1e3;

        // The p99 check comes first, so a minute that is both slow and failing is reported as
        // slow.
        if (p99 > this.budgetNanos)
            switchOff(now, String.format(Locale.ROOT, "p99 %.1fus over its budget of %.1fus, over %d calls in a minute",
                    p99 / 1e3, this.budgetNanos / 1e3, n));
        else if (failed * 100 > n)
            switchOff(now, "threw on " + failed + " of " + n + " calls in a minute (over 1%)");
    }

    private void switchOff(final long now, final String why) {
        long until = now + TimeUnit.MINUTES.toNanos(OFF_MINUTES);

        // offUntil uses 0 to mean "on", so an end time that lands exactly on 0 is moved to 1.
        if (0 == until) until = 1; // 0 means "on", so the mark must be non-zero

        // The switch only flips from on. A second verdict during the same switch-off changes
        // nothing.
        if (!this.offUntil.compareAndSet(0, until))
            return; // already switched off

        this.reason = why;
        // This wall-clock time is only for reporting. The actual retry is timed by offUntil on
        // nanoClock.
        this.retryAtMillis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(OFF_MINUTES);
        this.switchedOff.increment();

        logger.error("Plugin '{}' is switched off for {} minutes - its predicates have no answer and the rules naming them do not match: {}",
                this.plugin, OFF_MINUTES, why);

        CoreEvents.pluginStateChanged(this.plugin, "over-budget", why);
    }

    private static long clamp(final long nanos) {
        // Negative durations count as 0, and anything above one minute counts as one minute.
        return Math.max(0, Math.min(nanos, HIGHEST_TRACKABLE_NANOS));
    }

    boolean isOverBudget() {
        return 0 != this.offUntil.get();
    }

    long budgetNanos() {
        return this.budgetNanos;
    }

    long calls() {
        return this.calls.sum();
    }

    long errors() {
        return this.errors.sum();
    }

    long switchedOff() {
        return this.switchedOff.sum();
    }

    /** Of the last judged minute - or -1 while nothing was judged yet. */
    double lastP99Micros() {
        return this.lastP99Micros;
    }

    /** While switched off: when the next call tries again - or 0. */
    long retryAtMillis() {
        return isOverBudget() ? this.retryAtMillis : 0;
    }

    /** Why the plugin was last switched off - or null if it never was. */
    String reason() {
        return this.reason;
    }
}
