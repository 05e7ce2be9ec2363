package org.lanvaren.plugin.host;

import java.util.concurrent.atomic.LongAdder;

/** One plugin's counters. */
final class PluginCounters {

	/** Events handed to the plugin's listeners. */
	final LongAdder delivered = new LongAdder();

	/** Events dropped because a listener's queue was full, or left in it when it stopped. */
	final LongAdder dropped = new LongAdder();

	/** Calls to onEvents that threw; the listener stays subscribed. */
	final LongAdder errors = new LongAdder();

	/**
	 * LongAdder suits counters bumped from many threads and read rarely.
	 */
	final LongAdder served = new LongAdder();

	final LongAdder serveRefused = new LongAdder();

	final LongAdder serveFailed = new LongAdder();
}
