package org.lanvaren.plugin.host;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lanvaren.core.RequestContext;
import org.lanvaren.guard.ExtPredicate;
import org.lanvaren.guard.PredicateUndecided;
import org.lanvaren.plugin.PluginConfigException;
import org.lanvaren.plugin.decide.GuardPredicateProvider;
import org.lanvaren.plugin.decide.PluginPredicate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Plugin-provided request predicates - the {@code ext:<name>} predicates of the guard, answered by
 * the {@link GuardPredicateProvider} of a started plugin.</b>
 * <p>The offered providers are replaced by {@link #install}, extended by {@link #add} and dropped by
 * {@link #clear}; each change moves the generation, and an {@link ExtPredicate} re-binds (parses its
 * argument again) when its memoized binding is of an older generation.
 * <p>Per request ({@link #test}) the bound predicate is asked through a {@link CoreRequestView}, inside
 * the {@link DecideBudget budget} of the plugin; a predicate without an answer, an exhausted budget or a
 * throw degrade to {@link PredicateUndecided}.
 */
public final class PluginPredicates {

    private static final Logger logger = LoggerFactory.getLogger(PluginPredicates.class);

    /** One offered predicate name with the plugin offering it, its provider and its budget. */
    static record Provider(String name, String plugin, GuardPredicateProvider provider,
            DecideBudget budget) {
    }

    /** The binding of one {@link ExtPredicate} instance - re-bound when the generation moved. */
    private record Binding(long generation, Provider provider, PluginPredicate predicate, String refusal) {
    }

    /**
     * These maps are replaced wholesale and never changed in place. A reader takes one snapshot
     * without locking.
     */
    private static volatile Map<String, Provider> providers = Map.of();
    private static volatile long generation = 0L;
    private static volatile boolean running = false;

    private PluginPredicates() {
    }

    /** Replaces the offered predicates wholesale. */
    static synchronized void install(final Map<String, Provider> offered) {
        // The offers are copied, so later changes to the caller's map do not reach the offered
        // predicates. Insertion order is kept for offeredNames.
        providers = Collections.unmodifiableMap(new LinkedHashMap<>(offered));
        running = true;
        // The generation moves after the providers are set. Every ExtPredicate bound earlier
        // re-binds on its next use.
        ++generation;
    }

    /** Adds the offers of plugins started later - the first offer of a name holds. */
    static synchronized void add(final Map<String, Provider> offered) {
        final Map<String, Provider> next = new LinkedHashMap<>(providers);
        for (Map.Entry<String, Provider> e : offered.entrySet())
            next.putIfAbsent(e.getKey(), e.getValue());
        providers = Collections.unmodifiableMap(next);
        ++generation;
    }

    /** Drops every offer and marks the host as not running. */
    static synchronized void clear() {
        providers = Map.of();
        running = false;
        // Moving the generation here makes every binding re-bind against the empty map and turn
        // undecided.
        ++generation;
    }

    /** True from {@link #install} to {@link #clear}. */
    public static boolean isRunning() {
        return running;
    }

    static long generation() {
        return generation;
    }

    /** The offered names with the plugin that offers each. */
    static Map<String, String> offered() {
        final Map<String, String> names = new LinkedHashMap<>();
        for (Provider p : providers.values())
            names.put(p.name(), p.plugin());
        return names;
    }

    // --- per request ------------------------------------------------------------------------

    /**
     * Asks the predicate about the request. A missing answer, an exhausted budget or a throw of the
     * plugin's predicate degrade to {@link PredicateUndecided}.
     */
    public static boolean test(final ExtPredicate predicate, final RequestContext context) {
        // No rule text is passed on the per-request path, so bind logs carry no "(rule ...)" part.
        final Binding binding = bound(predicate, null);
        final PluginPredicate compiled = binding.predicate();
        if (null == compiled)
            // Note: no started plugin offers this name, or its parse refused the argument
            throw PredicateUndecided.INSTANCE;
        final DecideBudget budget = binding.provider().budget();
        // The budget is asked before any view is built or any time is taken, so a refused call
        // costs the plugin nothing.
        if (!budget.admits())
            throw PredicateUndecided.INSTANCE;
        final CoreRequestView view = CoreRequestView.of(context);
        // Only the plugin's test is timed. Building the view is not charged to the budget.
        final long start = DecideBudget.nanoClock.getAsLong();
        final boolean answer;
        try {
            answer = compiled.test(view);
        } catch (final Throwable t) {
            budget.failed(DecideBudget.nanoClock.getAsLong() - start, t, predicate.describe());
            throw PredicateUndecided.INSTANCE;
        }
        budget.record(DecideBudget.nanoClock.getAsLong() - start);
        return answer;
    }

    /**
     * Binds the predicate the way a per-request test binds it and reports the gap: null when a started
     * plugin offers {@code ext:<name>} and its {@code parse} took the argument, else why not.
     */
    public static String check(final ExtPredicate predicate, final String rule) {
        return bound(predicate, rule).refusal();
    }

    /**
     * Parses the predicate against the current offers without touching its binding: null when it would
     * answer (or when no plugins run), else why not.
     */
    public static String validate(final ExtPredicate predicate) {
        // Without running plugins nothing can be judged, so every ext: predicate passes.
        if (!running)
            return null;
        final Provider provider = providers.get(predicate.getName());
        if (null == provider)
            return "no started plugin offers 'ext:" + predicate.getName() + "'" + offeredNames();
        try {
            // Unlike bind, this neither logs nor records a parse throw on the budget, and it never
            // stores a binding.
            if (null != provider.provider().parse(predicate.getArgument()))
                return null;
            return "plugin '" + provider.plugin() + "' compiled '" + predicate.describe()
                    + "' to nothing";
        } catch (final PluginConfigException e) {
            return "plugin '" + provider.plugin() + "' refuses '" + predicate.describe() + "': "
                    + reasons(e.reasons());
        } catch (final Throwable t) {
            return "plugin '" + provider.plugin() + "' threw parsing '" + predicate.describe() + "': " + t;
        }
    }

    // --- binding ----------------------------------------------------------------------------

    private static Binding bound(final ExtPredicate predicate, final String rule) {
        // This is the fast path without a lock. Most requests end here once a binding matches the
        // current generation.
        final Object current = predicate.binding();
        final long now = generation;
        if (current instanceof Binding b && b.generation == now)
            return b;
        // The lock is the predicate instance, so only binds of the same predicate wait for one
        // another.
        synchronized (predicate) {
            final Object again = predicate.binding();
            // The field is read again, not "now": a binding made by another thread under a newer
            // generation is taken as it is.
            if (again instanceof Binding b && b.generation == generation)
                return b;
            final Binding fresh = bind(predicate, rule);
            predicate.binding(fresh);
            return fresh;
        }
    }

    private static Binding bind(final ExtPredicate predicate, final String rule) {
        // The generation is read before the providers. If an install lands in between, the binding
        // carries the older number and is simply rebuilt on its next use.
        final long gen = generation;
        final String where = null == rule ? "" : " (rule '" + rule + "')";
        final Provider provider = providers.get(predicate.getName());
        if (null == provider) {
            final String refusal = "no started plugin offers 'ext:" + predicate.getName() + "'"
                    + offeredNames();
            // Before install nothing offers names yet, so this is not logged; the refusal is still
            // returned to check().
            if (running)
                logger.error("Predicate '{}'{} has no answer - the rules naming it do not match: {}",
                        predicate.describe(), where, refusal);
            return new Binding(gen, null, null, refusal);
        }
        try {
            final PluginPredicate compiled = provider.provider().parse(predicate.getArgument());
            if (null == compiled)
                throw new PluginConfigException(List.of("parse returned nothing"));
            logger.info("Predicate '{}'{} is answered by plugin '{}'",
                    predicate.describe(), where, provider.plugin());
            return new Binding(gen, provider, compiled, null);
        } catch (final PluginConfigException e) {
            final String refusal = "plugin '" + provider.plugin() + "' refuses '" + predicate.describe()
                    + "': " + reasons(e.reasons());
            logger.error("Predicate '{}'{} has no answer - the rules naming it do not match: {}",
                    predicate.describe(), where, refusal);
            // The provider is kept even without a predicate. test() looks at the predicate first,
            // so this budget is never asked.
            return new Binding(gen, provider, null, refusal);
        } catch (final Throwable t) {
            // Note: a throw of parse is recorded on the plugin's budget; the binding answers nothing
            // until the next generation binds again
            provider.budget().failed(0L, t, predicate.describe());
            final String refusal = "plugin '" + provider.plugin() + "' threw parsing '"
                    + predicate.describe() + "': " + t;
            logger.error("Predicate '" + predicate.describe() + "'" + where + " has no answer - the rules "
                    + "naming it do not match", t);
            return new Binding(gen, provider, null, refusal);
        }
    }

    private static String offeredNames() {
        final Map<String, Provider> now = providers;
        return now.isEmpty() ? " (none is offered)" : " (offered: " + String.join(", ", now.keySet()) + ")";
    }

    private static String reasons(final List<String> reasons) {
        return null == reasons || reasons.isEmpty() ? "refused, with no reason given" : String.join("; ", reasons);
    }
}
