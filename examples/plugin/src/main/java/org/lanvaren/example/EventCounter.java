/*
 * Tallies the events it receives by their type string. subscribes names the five event classes it
 * wants, onEvents adds one to a per-type counter for each event in a batch, and counts copies the
 * tallies into a map sorted by type, for the endpoint page and the example-counts action.
 */
package org.lanvaren.example;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.lanvaren.plugin.event.CacheInvalidated;
import org.lanvaren.plugin.event.ChallengeIssued;
import org.lanvaren.plugin.event.ChallengeResult;
import org.lanvaren.plugin.event.EventListener;
import org.lanvaren.plugin.event.FcEvent;
import org.lanvaren.plugin.event.GuardMatched;
import org.lanvaren.plugin.event.RequestCompleted;

/**
 * Counts the events it receives, by type. Requests arrive sampled: set
 * {@code front-cache.plugins.example.request-sample=1} to count every one.
 */
final class EventCounter implements EventListener {

  /**
   * A concurrent map with LongAdder values, so increments and snapshots need no lock around them.
   */
  private final Map<String, LongAdder> counts = new ConcurrentHashMap<String, LongAdder>();

  @Override
  public Set<Class<? extends FcEvent>> subscribes() {
    return Set.of(RequestCompleted.class, GuardMatched.class, ChallengeIssued.class, ChallengeResult.class,
      CacheInvalidated.class);
  }

  @Override
  public void onEvents(final List<FcEvent> events) {
    // The first event of a type creates its counter; after that the same adder is reused.
    for (final FcEvent event : events)
      counts.computeIfAbsent(event.type(), type -> new LongAdder()).increment();
  }

  /** The counts so far, sorted by type. */
  Map<String, Long> counts() {
    // The result is a copy: later increments don't change it, and its sums may miss increments
    // made while it is being built.
    final Map<String, Long> snapshot = new TreeMap<String, Long>();
    counts.forEach((type, count) -> snapshot.put(type, count.sum()));
    return snapshot;
  }
}
