package org.lanvaren.warmer;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.lanvaren.cache.CacheProcessor;
import org.lanvaren.resilience.FcCommandKeys;
import org.lanvaren.resilience.FcResilienceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Warms the cache from a list: reads the list, keys every entry under the key base and drives the node's own caching
 * over loopback.
 *
 * <p>Supports resume from a checkpoint, automatic pause after consecutive failures, stop/pause/resume/delay changes
 * while running, a failed list and preflight.</p>
 */
public class CacheWarmer {

	private static final Logger logger = LoggerFactory.getLogger(CacheWarmer.class);

	/** A checkpoint is written after every this many completed entries. */
	static final int CHECKPOINT_EVERY = 100;

	/** Errors kept for UI. The full history of failed goes to the fail-list */
	static final int RECENT_ERRORS = 50;

	/** Number of completion timestamps the rate is computed from */
	private static final int RATE_WINDOW = 100;

	/** Rate window max age. A run that stalled is not moving - report 0, not the rate it had long ago */
	private static final long RATE_STALE_MS = 30_000;

	/** How often a paused-for-origin worker rechecks the circuit */
	private static final long BREAKER_RECHECK_MS = 1_000;

	public enum State {
		IDLE,
		RUNNING,
		PAUSED,
		STOPPING;

		/** Lowercase token for the wire */
		public String wire() {
			return name().toLowerCase();
		}
	}

	/** Creates the transport for a run; a seam for tests */
	interface TransportFactory {
		WarmTransport create(String loopbackTarget, KeyBase keyBase, WarmerRunParams params, WarmerConfig config);
	}

	/** Start/update rejection; the message says why */
	public static class RefusedException extends Exception {

		private static final long serialVersionUID = 1L;

		RefusedException(String message) {
			super(message);
		}
	}

	/** Per-result entry counts over all runs of this node. */
	private static final Map<String, LongAdder> ENTRIES_TOTAL = new ConcurrentHashMap<>();

	public static final String RESULT_STORED = "stored";
	public static final String RESULT_FRESH = "fresh";
	public static final String RESULT_NOT_CACHEABLE = "not_cacheable";
	public static final String RESULT_FAILED = "failed";
	public static final String RESULT_INVALID = "invalid";

	public static final String[] RESULTS = {RESULT_STORED, RESULT_FRESH, RESULT_NOT_CACHEABLE, RESULT_FAILED, RESULT_INVALID};

	/** The singleton of the node. */
	private static volatile CacheWarmer instance;

	private final WarmerListStore store;
	private final Supplier<WarmerConfig> configSupplier;
	private final TransportFactory transportFactory;
	/** Whether the origin's circuit breaker is open. */
	private final BooleanSupplier originCircuitOpen;
	private final ObjectMapper json = new ObjectMapper();

	/** One lock guarding state, run, lastRun, activeWorkers and stopRequested */
	private final Object lock = new Object();

	private State state = State.IDLE;
	private Run run;
	private WarmerRunSummary lastRun;

	/** A node-local counter: survives the run that made it, not a restart of the node */
	public static long entriesTotal(String result) {
		LongAdder adder = ENTRIES_TOTAL.get(result);
		return null == adder ? 0 : adder.sum();
	}

	private static void countEntry(String result) {
		ENTRIES_TOTAL.computeIfAbsent(result, r -> new LongAdder()).increment();
	}

	CacheWarmer(WarmerListStore store, Supplier<WarmerConfig> configSupplier,
			TransportFactory transportFactory, BooleanSupplier originCircuitOpen) {
		this.store = store;
		this.configSupplier = configSupplier;
		this.transportFactory = transportFactory;
		this.originCircuitOpen = originCircuitOpen;
	}

	/**
	 * Double-checked creation; the volatile field makes the fully built instance visible to other
	 * threads.
	 */
	public static CacheWarmer getInstance() {
		CacheWarmer local = instance;
		if (null == local) {
			synchronized (CacheWarmer.class) {
				local = instance;
				if (null == local) {
					local = new CacheWarmer(
							WarmerListStore.forNode(),
							WarmerConfig::current,
							// A fresh transport per run, built with that run's parameters; its pool
							// covers the highest concurrency update() may raise the run to
							(target, keyBase, params, config) -> new LoopbackWarmTransport(
									target, keyBase, params.getMode(), params.getClientType(),
									config.getUserAgent(), WarmerConfig.HARD_MAX_CONCURRENCY, config.getRequestTimeoutMs()),
							CacheWarmer::isOriginCircuitOpen);
					instance = local;
				}
			}
		}
		return local;
	}

	/** Returns the instance without creating one; null if it was never created */
	public static CacheWarmer existingInstance() {
		return instance;
	}

	/** OPEN and FORCED_OPEN both count as open; no breaker means closed. */
	static boolean isOriginCircuitOpen() {
		CircuitBreaker breaker = FcResilienceRegistry.existingCircuitBreaker(FcCommandKeys.CACHE_MISS);
		// a filter node fetches its misses as Web-Filter
		if (null == breaker) {
			breaker = FcResilienceRegistry.existingCircuitBreaker(FcCommandKeys.WEB_FILTER);
		}
		if (null == breaker) {
			return false;
		}
		CircuitBreaker.State s = breaker.getState();
		return CircuitBreaker.State.OPEN == s || CircuitBreaker.State.FORCED_OPEN == s;
	}

	public boolean isRunning() {
		synchronized (lock) {
			return State.IDLE != state;
		}
	}

	public WarmerListStore getStore() {
		return store;
	}

	public WarmerConfig config() {
		return configSupplier.get();
	}

	/** Checks a run before it is started */
	public WarmerPreflight preflight(WarmerRunParams requested, String loopbackTarget, String loopbackProblem,
			CacheProcessor processor) {
		return WarmerPreflight.run(this, requested, loopbackTarget, loopbackProblem, processor);
	}

	/**
	 * The configured key base, or the scheme from the request and the public domain. Null when neither is set - it is
	 * then filled on the Run form.
	 */
	public static String defaultKeyBase(WarmerConfig config, boolean requestSecure) {
		if (null != config.getKeyBase()) {
			return config.getKeyBase();
		}
		String domain = config.getPublicDomain();
		return null == domain ? null : (requestSecure ? "https://" : "http://") + domain;
	}

	WarmerRunParams validate(WarmerRunParams requested, WarmerConfig config) throws RefusedException {
		if (null == requested) {
			throw new RefusedException("no run parameters");
		}
		WarmerRunParams p = new WarmerRunParams();

		String problem = WarmerListStore.nameProblem(requested.getList());
		if (null != problem) {
			throw new RefusedException(problem);
		}
		try {
			if (!store.exists(requested.getList())) {
				throw new RefusedException("there is no list '" + requested.getList() + "' in warmer/");
			}
		} catch (IllegalArgumentException e) {
			throw new RefusedException(e.getMessage());
		}
		p.setList(requested.getList());

		String mode = null == requested.getMode() ? WarmRequest.MODE_FILL : WarmRequest.normalizeMode(requested.getMode());
		if (null == mode) {
			throw new RefusedException("mode must be 'fill' or 'refresh'");
		}
		p.setMode(mode);

		// Missing values default to "bot" for the client type and "fill" for the mode. Values that
		// don't normalize are refused.
		String clientType = null == requested.getClientType() ? "bot" : WarmRequest.normalizeClientType(requested.getClientType());
		if (null == clientType) {
			throw new RefusedException("client type must be 'bot' or 'guest'");
		}
		p.setClientType(clientType);

		// A blank key base falls back to the configured default
		String keyBase = null == requested.getKeyBase() || requested.getKeyBase().trim().isEmpty()
				? defaultKeyBase(config, false) : requested.getKeyBase();
		if (null == keyBase) {
			throw new RefusedException("no key base - set one on the Run form, or front-cache.warmer.key-base"
					+ ", or front-cache.default-domain. The key base decides which host every entry"
					+ " is stored under, and a wrong one warms keys no visitor reads");
		}
		try {
			// The key base is stored in KeyBase's own string form.
			p.setKeyBase(KeyBase.parse(keyBase).toString());
		} catch (IllegalArgumentException e) {
			throw new RefusedException(e.getMessage());
		}

		if (requested.getDelayMs() < 0) {
			throw new RefusedException("delay must not be negative");
		}
		p.setDelayMs(requested.getDelayMs());

		p.setConcurrency(validConcurrency(requested.getConcurrency(), config));

		if (requested.getResumeFromLine() < 0) {
			throw new RefusedException("resumeFromLine must not be negative");
		}
		p.setResumeFromLine(requested.getResumeFromLine());

		return p;
	}

	private static int validConcurrency(int concurrency, WarmerConfig config) throws RefusedException {
		if (concurrency < 1) {
			throw new RefusedException("concurrency must be at least 1");
		}
		if (concurrency > config.getMaxConcurrency()) {
			throw new RefusedException("concurrency " + concurrency + " is above this node's limit of "
					+ config.getMaxConcurrency() + " (front-cache.warmer.max-concurrency)");
		}
		return concurrency;
	}

	/** Validates the request, checks the loopback target and the checkpoint, then starts the workers */
	public WarmerStatus start(WarmerRunParams requested, String loopbackTarget) throws RefusedException {
		WarmerConfig config = config();

		synchronized (lock) {
			// A quick refusal before the list is read. The state is checked again under the lock
			// before the run is installed.
			if (State.IDLE != state) {
				throw new RefusedException("a run is already in progress on this node (" + state.wire()
						+ ", " + run.params.getList() + ")");
			}
		}

		// validate builds a new params object; the requested one is not changed.
		WarmerRunParams params = validate(requested, config);
		KeyBase keyBase = KeyBase.parse(params.getKeyBase());

		String loopbackProblem = LoopbackWarmTransport.requireLoopback(loopbackTarget);
		if (null != loopbackProblem) {
			throw new RefusedException(loopbackProblem);
		}

		String sha256;
		long totalEntries;
		try {
			sha256 = store.hash(params.getList());
			totalEntries = store.count(store.resolve(params.getList())).entries;
		} catch (IOException e) {
			throw new RefusedException("can't read " + params.getList() + ": " + e.getMessage());
		}

		WarmerCounters restored = new WarmerCounters();
		// Any resume line above 0, 1 included, requires a checkpoint for the same list name and
		// the same hash. Otherwise counters start at zero.
		if (0 < params.getResumeFromLine()) {
			WarmerCheckpoint checkpoint = readCheckpoint();
			if (null == checkpoint || null == checkpoint.getParams()
					|| !params.getList().equals(checkpoint.getParams().getList())) {
				throw new RefusedException("there is no checkpoint for " + params.getList() + " to resume from");
			}
			if (!sha256.equals(checkpoint.getListSha256())) {
				// A line number only means the same URL in an unchanged list
				throw new RefusedException(params.getList() + " changed since the checkpoint was written - line "
						+ params.getResumeFromLine() + " of a different file is a different URL."
						+ " Start it from the beginning");
			}
			if (null != checkpoint.getCounters()) {
				restored = checkpoint.getCounters();
			}
		}

		BufferedReader reader = null;
		WarmTransport transport = null;
		try {
			reader = store.openReader(params.getList());

			// Skip the lines before the resume line
			long skipped = 0;
			// resumeFromLine N skips N-1 lines, so 0 and 1 both skip nothing. Resuming at 101
			// skips 100 lines, linesRead starts at 100 and the next line read is numbered 101. A
			// file shorter than that just stops skipping at its end.
			while (skipped + 1 < params.getResumeFromLine()) {
				if (null == reader.readLine()) {
					break;
				}
				skipped++;
			}

			transport = transportFactory.create(loopbackTarget, keyBase, params, config);

			synchronized (lock) {
				// Another caller could have started in the meantime - do not overwrite it
				if (State.IDLE != state) {
					throw new RefusedException("a run is already in progress on this node");
				}
				Run r = new Run(params, keyBase, loopbackTarget, sha256, totalEntries, reader,
						skipped, transport, restored, config.getAutoPauseAfterFailures());
				run = r;
				state = State.RUNNING;
				lastRun = null;
				// Ownership of the reader and transport has passed to the Run here; clearing the
				// locals keeps the finally block from closing what the workers are about to use.
				reader = null;
				transport = null;
				for (int i = 0; i < params.getConcurrency(); i++) {
					spawnWorker(r);
				}
			}
		} catch (IOException e) {
			throw new RefusedException("can't open " + params.getList() + ": " + e.getMessage());
		} finally {
			closeQuietly(reader);
			closeQuietly(transport);
		}

		logger.info("cache warmer started: list=" + params.getList() + " (" + totalEntries + " entries"
				+ (0 < params.getResumeFromLine() ? ", resuming from line " + params.getResumeFromLine() : "")
				+ "), mode=" + params.getMode() + ", keyBase=" + params.getKeyBase()
				+ ", clientType=" + params.getClientType() + ", delayMs=" + params.getDelayMs()
				+ ", concurrency=" + params.getConcurrency() + ", loopback=" + loopbackTarget);
		return status();
	}

	/** Changes delay and concurrency of the running run; a sleeping worker picks up the new delay */
	public WarmerStatus update(Long delayMs, Integer concurrency) throws RefusedException {
		WarmerConfig config = config();
		synchronized (lock) {
			Run r = requireRun();
			if (null != delayMs) {
				if (delayMs < 0) {
					throw new RefusedException("delay must not be negative");
				}
				r.delayMs = delayMs;
				r.params.setDelayMs(delayMs);
			}
			if (null != concurrency) {
				int target = validConcurrency(concurrency, config);
				r.targetConcurrency = target;
				r.params.setConcurrency(target);
				// Workers that are still alive count toward the target, so raising concurrency
				// spawns only the difference.
				for (int i = r.activeWorkers; i < target; i++) {
					spawnWorker(r);
				}
			}
			// Wake waiting workers so they see the new values
			lock.notifyAll();
			logger.info("cache warmer updated: delayMs=" + r.delayMs + ", concurrency=" + r.targetConcurrency);
		}
		return status();
	}

	public WarmerStatus pause() throws RefusedException {
		synchronized (lock) {
			Run r = requireRun();
			if (State.RUNNING != state) {
				throw new RefusedException("the run is " + state.wire() + ", not running");
			}
			pauseLocked(r, "paused by the operator");
		}
		return status();
	}

	public WarmerStatus resume() throws RefusedException {
		synchronized (lock) {
			Run r = requireRun();
			if (State.PAUSED != state) {
				throw new RefusedException("the run is " + state.wire() + ", not paused");
			}
			state = State.RUNNING;
			r.pauseReason = null;
			// A confirmed resume is a fresh start of the counter, otherwise the next failure ends in an instant pause every time
			r.consecutiveFailures = 0;
			lock.notifyAll();
			logger.info("cache warmer resumed at line " + r.linesRead);
		}
		return status();
	}

	/** The run returns to IDLE only when the workers drain: status says "stopping", not IDLE with living threads */
	public WarmerStatus stop() throws RefusedException {
		synchronized (lock) {
			Run r = requireRun();
			// Stop is idempotent while the run drains.
			if (State.STOPPING == state) {
				return statusLocked();
			}
			r.stopRequested = true;
			state = State.STOPPING;
			lock.notifyAll();
			logger.info("cache warmer stopping at line " + r.linesRead);
		}
		return status();
	}

	private Run requireRun() throws RefusedException {
		if (null == run || State.IDLE == state) {
			throw new RefusedException("no run is in progress on this node");
		}
		return run;
	}

	/**
	 * Callers hold the lock. The checkpoint is written under it.
	 */
	private void pauseLocked(Run r, String reason) {
		state = State.PAUSED;
		r.pauseReason = reason;
		r.pauseReasons.add(reason);
		// Save the position so a restart can resume from here
		writeCheckpoint(r);
		logger.info("cache warmer paused at line " + r.linesRead + ": " + reason);
	}

	// --- worker ---

	private void spawnWorker(Run r) {
		r.activeWorkers++;
		Worker w = new Worker(r);
		Thread.ofVirtual().name("fc-warmer-" + r.workerSeq.incrementAndGet()).start(w);
	}

	private final class Worker implements Runnable {

		private final Run r;
		/** False when the worker stepped down itself by lowering concurrency: then workerExited must not take activeWorkers away second time */
		private boolean counted = true;

		Worker(Run r) {
			this.r = r;
		}

		@Override
		public void run() {
			try {
				while (awaitRunnable() && awaitOriginCircuit()) {
					Line next = r.next();
					if (null == next) {
						// End of the file - not a stop
						return;
					}

					if (next.entry.isInvalid()) {
						record(r, next, RESULT_INVALID, "invalid: " + next.entry.getReason());
						continue;
					}
					// Invalid and non-entry lines skip the delay, which applies only after a
					// request was sent.
					if (!next.entry.isEntry()) {
						// Not an entry: nothing to send, and no delay either
						continue;
					}

					warmOne(next);
					sleep();
				}
			} catch (Throwable t) {
				// A failing worker stops the whole run, with the reason shown in status
				logger.error("cache warmer worker failed", t);
				// Only the first error is kept. The state changes only if this worker's run is
				// still the current one.
				synchronized (lock) {
					if (null == r.endError) {
						r.endError = t.toString();
					}
					r.stopRequested = true;
					if (State.IDLE != CacheWarmer.this.state && run == r) {
						state = State.STOPPING;
					}
					lock.notifyAll();
				}
			} finally {
				workerExited(r, this);
			}
		}

		/**
		 * A worker steps down when there are more workers than the target; while paused, workers wait here.
		 * Returns false when the worker should exit.
		 */
		private boolean awaitRunnable() throws InterruptedException {
			synchronized (lock) {
				while (!r.stopRequested) {
					// Lowering concurrency never interrupts a warm. Surplus workers leave at their
					// next check here. Concurrency is at least 1, so at least one worker always
					// remains.
					if (r.activeWorkers > r.targetConcurrency) {
						r.activeWorkers--;
						// This worker already took itself off activeWorkers, so workerExited must
						// not decrement again.
						counted = false;
						return false;
					}
					if (State.PAUSED == state) {
						lock.wait();
						continue;
					}
					return true;
				}
				return false;
			}
		}

		/** While the origin circuit is open, workers send nothing and recheck every BREAKER_RECHECK_MS */
		private boolean awaitOriginCircuit() throws InterruptedException {
			// The breaker is read outside the lock. No line is taken from the list while waiting,
			// so nothing is skipped.
			while (originCircuitOpen.getAsBoolean()) {
				r.waitingReason = "origin circuit open";
				synchronized (lock) {
					if (r.stopRequested) {
						return false;
					}
					lock.wait(BREAKER_RECHECK_MS);
				}
				// Pause, stop and step-down are still honoured while the circuit stays open.
				if (!awaitRunnable()) {
					return false;
				}
			}
			r.waitingReason = null;
			return true;
		}

		private void warmOne(Line next) {
			String url = next.entry.getPathAndQuery();
			// The line stays in inFlight until the warm ends. A checkpoint written meanwhile
			// resumes at or before it.
			r.inFlight.add(next.lineNo);
			r.currentLine = next.lineNo;
			r.currentEntry = url;
			String result;
			String reason;
			try {
				WarmTransport.Outcome outcome = r.transport.warm(url);
				String warmResult = outcome.getResult();
				int status = outcome.getStatus();
				String stored = outcome.getKey();

				if (null != stored && !r.keyBase.isBaseOf(stored)) {
					// Checked before the status: a key outside the key base stops the whole run
					result = RESULT_FAILED;
					reason = "keyed " + stored + ", not under the key base " + r.keyBase;
					abortOnKeyMismatch(r, stored);
				} else if (400 <= status) {
					result = RESULT_FAILED;
					reason = Integer.toString(status);
				} else if (WarmRequest.RESULT_FALLBACK.equals(warmResult)) {
					// A fallback may come with a good status; it is still a failure
					result = RESULT_FAILED;
					reason = "fallback served (" + status + ")";
				} else if (WarmRequest.RESULT_STORED.equals(warmResult)) {
					result = RESULT_STORED;
					reason = null;
				} else if (WarmRequest.RESULT_FRESH.equals(warmResult)) {
					result = RESULT_FRESH;
					reason = null;
				} else if (WarmRequest.RESULT_NOT_CACHEABLE.equals(warmResult)) {
					// Not a failure, but still written to the failed list
					result = RESULT_NOT_CACHEABLE;
					reason = "not-cacheable (" + status + ")";
				} else {
					// No warm result from the transport counts as a failure
					result = RESULT_FAILED;
					reason = "no warm result (" + status + ")";
				}
			} catch (IOException e) {
				result = RESULT_FAILED;
				reason = e.getClass().getSimpleName() + (null == e.getMessage() ? "" : ": " + e.getMessage());
			} catch (RuntimeException e) {
				// warm must not escape as an exception: a single bad entry would tear down the whole run
				result = RESULT_FAILED;
				reason = e.toString();
			} finally {
				r.inFlight.remove(next.lineNo);
			}
			record(r, next, result, reason);
		}

		private void sleep() throws InterruptedException {
			if (0 >= r.delayMs) {
				return;
			}
			long start = System.currentTimeMillis();
			synchronized (lock) {
				// The remainder is counted anew on every lap: a delay entered mid-sleep acts immediately
				long remaining;
				// A stop wakes the sleep at once. A pause does not end it; the pause takes hold at
				// the next awaitRunnable.
				while (!r.stopRequested && 0 < (remaining = start + r.delayMs - System.currentTimeMillis())) {
					lock.wait(remaining);
				}
			}
		}
	}

	/** A key outside the key base means every entry of the run is misplaced: stop the run with an explanation */
	private void abortOnKeyMismatch(Run r, String storedUnder) {
		String nodeBase = KeyBase.baseOf(storedUnder);
		// The hint applies only when the key's scheme differs from the key base and the transport
		// sends a forwarded protocol for this loopback.
		boolean forwardedIgnored = !r.keyBase.getScheme().equals(schemeOf(nodeBase))
				&& null != LoopbackWarmTransport.forwardedProto(r.keyBase, schemeOf(r.loopbackTarget));

		String error = "the node keyed a warm request " + storedUnder + ", which is not under the key base "
				+ r.keyBase + " - every entry of this run would be stored where no visitor's request reads it."
				+ (forwardedIgnored
					? " The loopback " + r.loopbackTarget + " sends X-Forwarded-Proto: " + r.keyBase.getScheme()
						+ " and this container keyed on the connection's scheme instead:"
						+ " point front-cache.warmer.loopback-url at an " + r.keyBase.getScheme() + " connector."
					: "")
				+ (null == nodeBase ? "" : " If visitors' requests arrive as " + nodeBase + ", use that as the key base");

		synchronized (lock) {
			// Concurrent workers can all hit a mismatch; only the first sets the error and logs
			// it.
			if (null != r.endError) {
				return;
			}
			r.endError = error;
			r.stopRequested = true;
			if (State.IDLE != state && run == r) {
				state = State.STOPPING;
			}
			lock.notifyAll();
		}
		logger.error("cache warmer stopped: " + error);
	}

	private static String schemeOf(String url) {
		if (null == url) {
			return null;
		}
		// Null when there is no "://". The scheme is lowercased with Locale.ROOT.
		int idx = url.indexOf("://");
		return -1 == idx ? null : url.substring(0, idx).toLowerCase(Locale.ROOT);
	}

	/** Counts a result, reports failures, auto-pauses and writes a checkpoint every CHECKPOINT_EVERY entries */
	private void record(Run r, Line line, String result, String reason) {
		countEntry(result);
		r.counter(result).incrementAndGet();
		long completed = r.markCompleted();

		boolean failed = RESULT_FAILED.equals(result);
		if (failed || RESULT_INVALID.equals(result)) {
			r.addError(new WarmerError(line.lineNo,
					null == line.entry.getPathAndQuery() ? line.raw : line.entry.getPathAndQuery(),
					reason, System.currentTimeMillis()));
		}
		// Failures and not-cacheable entries go to the failed list
		if (failed || RESULT_NOT_CACHEABLE.equals(result)) {
			appendFailed(r, line.entry.getPathAndQuery(), failed ? reason : "not-cacheable");
		}

		synchronized (lock) {
			if (failed) {
				r.consecutiveFailures++;
				// 0 turns auto-pause off
				if (0 < r.autoPauseAfter
						&& r.consecutiveFailures >= r.autoPauseAfter
						&& State.RUNNING == state && run == r) {
					pauseLocked(r, r.consecutiveFailures + " consecutive failures - the last: line "
							+ line.lineNo + " " + line.entry.getPathAndQuery() + " (" + reason
							+ "). Twenty 404s in a row usually mean the list or the key base is wrong, not the origin");
				}
			} else if (!RESULT_INVALID.equals(result)) {
				// invalid does not reset: feeding the warmer broken lines is not the origin recovering
				r.consecutiveFailures = 0;
			}

			// completed counts only this run's results, not restored counters, and includes
			// invalid entries. A checkpoint falls on every 100th.
			if (0 == completed % CHECKPOINT_EVERY) {
				writeCheckpoint(r);
			}
		}
	}

	/** Appends an entry to this run's failed list, which is created on first use */
	private void appendFailed(Run r, String pathAndQuery, String reason) {
		// Serialized so lines from different workers do not interleave
		synchronized (r.failedLock) {
			try {
				if (null == r.failedWriter) {
					// The stamp comes from the run's start, so every failure of a run goes to one
					// file. A run without failures creates none.
					String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(r.startedAt));
					r.failedListName = WarmerListStore.failedListName(r.params.getList(), stamp);
					r.failedWriter = store.createFailedList(r.failedListName);
				}
				// Line breaks in the reason are flattened so each entry stays one line of the
				// list.
				r.failedWriter.write(pathAndQuery + "  # " + reason.replace('\n', ' ').replace('\r', ' ') + "\n");
			} catch (IOException e) {
				// The error is logged once. Later entries still try to write.
				if (!r.failedListBroken) {
					logger.error("can't write the failed list " + r.failedListName + " - failed entries are"
							+ " only in the status's recent failures from here", e);
				}
				r.failedListBroken = true;
			}
		}
	}

	private void workerExited(Run r, Worker w) {
		synchronized (lock) {
			if (w.counted) {
				r.activeWorkers--;
			}
			// Only the last worker of the current run finishes it. A worker of an earlier run (run
			// != r) must not end a newer run.
			if (0 < r.activeWorkers || run != r) {
				return;
			}
			finishLocked(r);
		}
	}

	private void finishLocked(Run r) {
		// Reaching the end of the list without stop or error counts as completed. stopRequested is
		// what tells the two apart.
		boolean completed = !r.stopRequested;
		String outcome = completed ? "completed" : (null != r.endError ? "failed" : "stopped");

		closeQuietly(r.reader);
		closeQuietly(r.transport);
		// Lock order is lock, then failedLock. appendFailed takes failedLock without lock, so the
		// reverse must never happen.
		synchronized (r.failedLock) {
			closeQuietly(r.failedWriter);
		}

		if (completed) {
			// A completed run leaves nothing to resume
			deleteCheckpoint();
		} else {
			// A stopped or failed run keeps its position for a resume
			writeCheckpoint(r);
		}

		WarmerRunSummary summary = new WarmerRunSummary();
		summary.setParams(r.params);
		summary.setCounters(r.snapshotCounters());
		summary.setStartedAt(r.startedAt);
		summary.setEndedAt(System.currentTimeMillis());
		summary.setOutcome(outcome);
		summary.setFailedList(r.failedListName);
		summary.setPauseReasons(new ArrayList<>(r.pauseReasons));
		summary.setError(r.endError);
		lastRun = summary;

		run = null;
		state = State.IDLE;
		lock.notifyAll();

		// One summary line per run in the server log
		WarmerCounters c = summary.getCounters();
		logger.info("cache warmer " + outcome + ": list=" + r.params.getList() + ", mode=" + r.params.getMode()
				+ ", keyBase=" + r.params.getKeyBase() + ", clientType=" + r.params.getClientType()
				+ " - stored " + c.getStored() + ", fresh " + c.getFresh()
				+ ", not cacheable " + c.getNotCacheable() + ", failed " + c.getFailed()
				+ ", invalid " + c.getInvalid() + " in " + (summary.getEndedAt() - summary.getStartedAt()) / 1000 + "s"
				+ (null == r.failedListName ? "" : ", failed list " + r.failedListName)
				+ (r.pauseReasons.isEmpty() ? "" : ", paused " + r.pauseReasons.size() + "x: " + r.pauseReasons)
				+ (null == r.endError ? "" : ", error " + r.endError));
	}

	private static void closeQuietly(AutoCloseable closeable) {
		if (null == closeable) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			logger.debug("close failed", e);
		}
	}

	// --- checkpoint ---

	private void writeCheckpoint(Run r) {
		WarmerCheckpoint checkpoint = new WarmerCheckpoint();
		checkpoint.setParams(r.params);
		checkpoint.setListSha256(r.listSha256);
		checkpoint.setNextLine(r.nextLineToResume());
		checkpoint.setCounters(r.snapshotCounters());
		checkpoint.setStartedAt(r.startedAt);
		checkpoint.setSavedAt(System.currentTimeMillis());

		File file = store.checkpointFile();
		try {
			File dir = file.getParentFile();
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("can't create " + dir);
			}
			// Written to a temp file and moved, so a reader never sees a torn file
			Path temp = Files.createTempFile(dir.toPath(), "run.", ".tmp");
			try {
				Files.write(temp, json.writeValueAsBytes(checkpoint));
				Files.move(temp, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			} finally {
				// After a successful move the temp no longer exists and this does nothing. After a
				// failure it removes the leftover.
				Files.deleteIfExists(temp);
			}
		} catch (IOException e) {
			// Warming itself is more important than the checkpoint: the run continues
			logger.warn("can't write the warmer checkpoint " + file + ": " + e);
		}
	}

	private void deleteCheckpoint() {
		try {
			Files.deleteIfExists(store.checkpointFile().toPath());
		} catch (IOException e) {
			logger.warn("can't delete the warmer checkpoint: " + e);
		}
	}

	/** An unreadable checkpoint is logged and treated as absent */
	WarmerCheckpoint readCheckpoint() {
		File file = store.checkpointFile();
		if (!file.isFile()) {
			return null;
		}
		try {
			// Returning null here makes start refuse a resume and status show no checkpoint.
			return json.readValue(file, WarmerCheckpoint.class);
		} catch (IOException e) {
			logger.warn("ignoring an unreadable warmer checkpoint " + file + ": " + e);
			return null;
		}
	}

	// --- status ---

	public WarmerStatus status() {
		synchronized (lock) {
			return statusLocked();
		}
	}

	private WarmerStatus statusLocked() {
		WarmerConfig config = config();
		WarmerStatus s = new WarmerStatus();
		// Lowercase token, not Enum.name()
		s.setState(state.wire());
		s.setEnabled(config.isEnabled());
		s.setListWrite(config.isListWrite());
		// null when no key base can be derived from the config
		s.setDefaultKeyBase(defaultKeyBase(config, false));
		s.setDefaultDelayMs(config.getDefaultDelayMs());
		s.setMaxConcurrency(config.getMaxConcurrency());
		s.setDefaultClientType("bot");
		s.setEditMaxBytes(config.getEditMaxBytes());
		s.setMaxListBytes(config.getMaxListBytes());
		s.setLastRun(lastRun);

		Run r = run;
		if (null != r) {
			s.setPauseReason(r.pauseReason);
			s.setWaitingReason(r.waitingReason);
			s.setParams(r.params);
			s.setLoopbackTarget(r.loopbackTarget);
			s.setStartedAt(r.startedAt);
			s.setTotalEntries(r.totalEntries);
			s.setCurrentLine(r.currentLine);
			s.setCurrentEntry(r.currentEntry);
			synchronized (r.failedLock) {
				s.setFailedList(r.failedListName);
			}

			WarmerCounters counters = r.snapshotCounters();
			s.setCounters(counters);
			double rate = r.rate();
			s.setRatePerSecond(rate);
			long remaining = Math.max(0, r.totalEntries - counters.getProcessed());
			// -1 means no estimate, when the rate is 0. Example: 600 remaining at 20 per second
			// gives 30 s.
			s.setEtaSeconds(0 < rate ? (long) Math.ceil(remaining / rate) : -1);
			s.setRecentErrors(r.errors());
		} else {
			WarmerCheckpoint checkpoint = readCheckpoint();
			if (null != checkpoint && null != checkpoint.getParams()) {
				// Resume is possible only against the same, unchanged list
				try {
					String current = store.cachedHash(checkpoint.getParams().getList());
					// A missing hash or any read error makes the checkpoint non-resumable, not a
					// status failure.
					checkpoint.setResumable(null != current && current.equals(checkpoint.getListSha256()));
				} catch (Exception e) {
					checkpoint.setResumable(false);
				}
				s.setCheckpoint(checkpoint);
			}
		}
		return s;
	}

	/** Engine line: number in the file, raw text for errors, entry */
	private static final class Line {

		final long lineNo;
		final String raw;
		final WarmerEntry entry;

		Line(long lineNo, String raw, WarmerEntry entry) {
			this.lineNo = lineNo;
			this.raw = raw;
			this.entry = entry;
		}
	}

	/** One running run. Lives between start and finish; statusLocked reads from it */
	private static final class Run {

		final WarmerRunParams params;
		final KeyBase keyBase;
		final String loopbackTarget;
		final String listSha256;
		final long totalEntries;
		final long startedAt = System.currentTimeMillis();
		final WarmTransport transport;
		/** Taken from the config at start: a change applies from the next run */
		final int autoPauseAfter;

		private final BufferedReader reader;
		private final Object readLock = new Object();
		/** Number of the last line read from the file, ignored lines included */
		volatile long linesRead;

		final AtomicLong stored;
		final AtomicLong fresh;
		final AtomicLong notCacheable;
		final AtomicLong failed;
		final AtomicLong invalid;
		/** Results recorded in this run, for the checkpoint interval */
		final AtomicLong completed = new AtomicLong();
		/** Line numbers taken into processing but not yet finished. The lowest is where a resume starts. */
		final ConcurrentSkipListSet<Long> inFlight = new ConcurrentSkipListSet<>();

		private final Deque<WarmerError> errors = new ArrayDeque<>();

		/** Completion timestamps in a ring = throughput window */
		private final long[] completionTimes = new long[RATE_WINDOW];
		private int completionCount = 0;

		final Object failedLock = new Object();
		BufferedWriter failedWriter;
		String failedListName;
		boolean failedListBroken;

		final AtomicLong workerSeq = new AtomicLong();
		int activeWorkers;
		int consecutiveFailures;
		/** Set by stop or a fatal error; tells a stopped run from a completed one */
		boolean stopRequested;
		String endError;
		final List<String> pauseReasons = new ArrayList<>();

		/** The wanted number of workers, not the number alive */
		volatile int targetConcurrency;
		volatile long delayMs;
		volatile long currentLine;
		volatile String currentEntry;
		volatile String pauseReason;
		volatile String waitingReason;

		Run(WarmerRunParams params, KeyBase keyBase, String loopbackTarget, String listSha256, long totalEntries,
				BufferedReader reader, long linesSkipped, WarmTransport transport,
				WarmerCounters restored, int autoPauseAfter) {
			this.params = params;
			this.keyBase = keyBase;
			this.loopbackTarget = loopbackTarget;
			this.listSha256 = listSha256;
			this.totalEntries = totalEntries;
			this.reader = reader;
			this.linesRead = linesSkipped;
			this.transport = transport;
			this.autoPauseAfter = autoPauseAfter;
			this.targetConcurrency = params.getConcurrency();
			this.delayMs = params.getDelayMs();
			this.stored = new AtomicLong(restored.getStored());
			this.fresh = new AtomicLong(restored.getFresh());
			this.notCacheable = new AtomicLong(restored.getNotCacheable());
			this.failed = new AtomicLong(restored.getFailed());
			this.invalid = new AtomicLong(restored.getInvalid());
		}

		/** Reads past ignored lines; null at the end of the list */
		Line next() throws IOException {
			// The read lock hands each line to exactly one worker and keeps line numbers
			// consecutive. Ignored lines still advance linesRead.
			synchronized (readLock) {
				String raw;
				while (null != (raw = reader.readLine())) {
					// Line numbers are 1-based and continue from the skipped lines.
					long lineNo = ++linesRead;
					WarmerEntry entry = WarmerEntry.parse(raw, keyBase);
					if (WarmerEntry.Kind.IGNORED == entry.getKind()) {
						continue;
					}
					return new Line(lineNo, raw, entry);
				}
				return null;
			}
		}

		/** The lowest line still in flight; otherwise the line after the last one read */
		long nextLineToResume() {
			// With several workers, later lines may already be finished while a lower one is still
			// in flight, so a resume warms those again. Example: lines 200 and 203 in flight and
			// linesRead 205 give 200.
			Long lowest = inFlight.isEmpty() ? null : inFlight.first();
			return null != lowest ? lowest : linesRead + 1;
		}

		AtomicLong counter(String result) {
			switch (result) {
				case RESULT_STORED:
					return stored;
				case RESULT_FRESH:
					return fresh;
				case RESULT_NOT_CACHEABLE:
					return notCacheable;
				case RESULT_INVALID:
					return invalid;
				// Any result not listed is counted as failed.
				default:
					return failed;
			}
		}

		WarmerCounters snapshotCounters() {
			WarmerCounters c = new WarmerCounters();
			c.setStored(stored.get());
			c.setFresh(fresh.get());
			c.setNotCacheable(notCacheable.get());
			c.setFailed(failed.get());
			c.setInvalid(invalid.get());
			return c;
		}

		void addError(WarmerError error) {
			synchronized (errors) {
				// Newest first; only the last RECENT_ERRORS are kept.
				errors.addFirst(error);
				while (errors.size() > RECENT_ERRORS) {
					errors.removeLast();
				}
			}
		}

		List<WarmerError> errors() {
			synchronized (errors) {
				return new ArrayList<>(errors);
			}
		}

		long markCompleted() {
			long done = completed.incrementAndGet();
			synchronized (completionTimes) {
				completionTimes[completionCount % RATE_WINDOW] = System.currentTimeMillis();
				completionCount++;
			}
			return done;
		}

		/** req/s from the window, not from the start - otherwise ETA does not see that it is getting slower */
		double rate() {
			synchronized (completionTimes) {
				int n = Math.min(completionCount, RATE_WINDOW);
				if (n < 2) {
					return 0;
				}
				// The ring index wraps at RATE_WINDOW. With 250 completions the newest is slot 49
				// and the oldest of the window is slot 50.
				long newest = completionTimes[(completionCount - 1) % RATE_WINDOW];
				long oldest = completionTimes[(completionCount - n) % RATE_WINDOW];
				// Without the age check a stalled run would keep showing its old rate
				if (System.currentTimeMillis() - newest > RATE_STALE_MS || newest <= oldest) {
					return 0;
				}
				// n timestamps span n-1 intervals. Example: 100 completions over 4950 ms give 99 *
				// 1000 / 4950 = 20 per second.
				return (n - 1) * 1000.0 / (newest - oldest);
			}
		}
	}
}
