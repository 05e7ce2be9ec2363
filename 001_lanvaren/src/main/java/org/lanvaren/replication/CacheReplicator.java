package org.lanvaren.replication;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.lanvaren.client.LanvaRenClient;
import org.lanvaren.core.WebResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheReplicator {

	private static final Logger logger = LoggerFactory.getLogger(CacheReplicator.class);

	private final LanvaRenClient source;
	private final LanvaRenClient target;

	/** Default number of concurrent transfer workers. */
	static final int DEFAULT_WORKER_COUNT = 8;

	private int workerCount = DEFAULT_WORKER_COUNT;

	private volatile boolean cancelled = false;

	private volatile boolean running = false;

	private volatile ReplicationResult result;

	public CacheReplicator(LanvaRenClient source, LanvaRenClient target) {
		this.source = source;
		this.target = target;
		this.result = new ReplicationResult(source.getLanvaRenURL(), target.getLanvaRenURL());
	}

	/**
	 * Setter for the number of parallel transfer workers. Clamped to at least 1.
	 * Must be called before {@link #run} -- changing it mid-run has no effect on
	 * the pool that is already executing.
	 */
	public void setWorkerCount(int workerCount) {
		// A value of zero or less becomes 1.
		this.workerCount = Math.max(1, workerCount);
	}

	/**
	 * Run the replication synchronously in a worker-pool of {@link #workerCount}
	 * threads.
	 *
	 * @param listener optional listener for progress and completion callbacks.
	 *                 Listener callbacks are invoked from a single thread (a
	 *                 dedicated monitor loop in this method's calling thread),
	 *                 so existing listener implementations do not need to be
	 *                 thread-safe themselves.
	 * @return the final {@link ReplicationResult}
	 */
	public ReplicationResult run(ReplicationProgressListener listener) {
		// A second call while a run is active gets the same live result object back. The check
		// and the mark are one step, so two calls cannot both start.
		synchronized (this) {
			if (running) {
				logger.warn("Replication already running from {} to {}",
						result.getSourceUrl(), result.getTargetUrl());
				return result;
			}

			running = true;
		}
		// Clears any earlier cancel so it cannot end this new run.
		cancelled = false;
		// A fresh result, so an earlier run's status and counts cannot carry over.
		result = new ReplicationResult(result.getSourceUrl(), result.getTargetUrl());
		
		long startNanos = System.nanoTime();

		try {
			logger.info("Starting replication: {} -> {}", result.getSourceUrl(), result.getTargetUrl());

			//1. get all keys from target
			Set<String> targetKeys = fetchTargetKeys();
			// null means the key fetch threw. An empty set is valid and makes every source key a
			// transfer.
			if (targetKeys == null) {
				result.setStatus(ReplicationResult.STATUS_FAILED);
				result.setDurationMillis(elapsedMillis(startNanos));
				logger.error("Replication failed: could not fetch target keys from {}", result.getTargetUrl());
				return result;
			}
			logger.info("Target has {} cached keys", targetKeys.size());

			//2. For each key in source, check if it exists in target. If not, transfer it.
			replicateEntries(targetKeys, listener);

			// A FAILED status already set by replicateEntries is left unchanged.
			if (!result.isTerminal()) {
				if (cancelled) {
					result.setStatus(ReplicationResult.STATUS_CANCELLED);
				} else if (result.getErrors() > 0) {
					result.setStatus(ReplicationResult.STATUS_COMPLETED_WITH_ERRORS);
				} else {
					result.setStatus(ReplicationResult.STATUS_COMPLETED);
				}
			}

		} catch (Exception e) {
			logger.error("Replication failed unexpectedly", e);
			// applies to errors caught at TOP replication level
			result.setStatus(ReplicationResult.STATUS_FAILED);
		} finally {
			result.setDurationMillis(elapsedMillis(startNanos));
			running = false;
			logger.info("Replication finished: {}", result);
		}

		// Reached on every path except the already-running return and the target-key failure
		// return.
		if (listener != null) {
			listener.onComplete(result);
		}

		return result;
	}

	/**
	 * Fetch the list of cached keys from the target cache server.
	 */
	private Set<String> fetchTargetKeys() {
		try {
			return target.getCachedKeysSet();
		} catch (Exception e) {
			logger.error("Failed to fetch keys from target {}", result.getTargetUrl(), e);
			return null;
		}
	}

	/**
	 * Iterate all keys in the source cache and transfer those missing from the target.
	 */
	private void replicateEntries(Set<String> targetKeys, ReplicationProgressListener listener) {
		// Get all keys from source cache
		ByteArrayOutputStream keyStream = new ByteArrayOutputStream();
		// The source returns its keys as one newline-separated text written into keyStream. A
		// false return marks the run FAILED before any key is counted.
		boolean keysOk = source.getCachedKeys(keyStream);
		if (!keysOk) {
			logger.error("Failed to fetch keys from source {}", result.getSourceUrl());
			result.setStatus(ReplicationResult.STATUS_FAILED);
			return;
		}

		String[] sourceKeys = null;
		try {
			// split drops trailing empty strings. Blank lines and stray "\r" are handled later by
			// trimming each key.
			sourceKeys = keyStream.toString("UTF-8").split("\n");
		} catch (UnsupportedEncodingException e) {
			logger.error("Failed to decode source keys", e);
			result.setStatus(ReplicationResult.STATUS_FAILED);
			return; 
		}

		// count non-blank source keys
		int totalKeys = 0;
		for (String k : sourceKeys) {
			if (!k.trim().isEmpty()) {
				totalKeys++;
			}
		}
		result.setTotalSourceKeys(totalKeys);

		logger.info("Source has {} cached keys, diff = {} entries to transfer", totalKeys, totalKeys - targetKeys.size());

		//partition source keys into "skip" (already present on target) and "transfer"
		long skipped = 0;
		List<String> toTransfer = new ArrayList<String>();
		for (String rawKey : sourceKeys) {
			String key = rawKey.trim();
			if (key.isEmpty()) {
				continue;
			}
			// Matching is by exact string after trimming, so a key that differs only in case or
			// encoding is transferred.
			if (targetKeys.contains(key)) {
				skipped++;
			} else {
				toTransfer.add(key);
			}
		}
		result.setSkipped(skipped);

		transferInParallel(toTransfer, skipped, totalKeys, listener);
	}

	/** Outcome of a single transfer task, passed back to the monitor thread via the CompletionService. */
	private static final class TransferOutcome {
		final String key;
		final boolean ok;

		TransferOutcome(String key, boolean ok) {
			this.key = key;
			this.ok = ok;
		}
	}

	/**
	 * Runs the entry transfers in a fixed pool of {@link #workerCount} threads
	 * driven by an {@link ExecutorCompletionService}. Results are consumed by
	 * this calling thread (the "monitor loop") so the listener stays
	 * single-threaded.
	 */
	private void transferInParallel(List<String> keys, long skipped, int totalKeys, ReplicationProgressListener listener) {
		long transferred = 0;
		long errors = 0;
		if (keys.isEmpty()) {
			if (null != listener) {
				// With nothing to transfer, every non-blank key was skipped, so remaining is 0.
				// For example, 5 keys with 5 skipped gives 5 - 5 = 0.
				listener.onProgress(transferred, skipped, errors, totalKeys - skipped);
			}
			return;
		}

		// No more threads than keys: 3 keys with 8 workers gives a pool of 3.
		int poolSize = Math.min(workerCount, keys.size());
		ExecutorService pool = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "CacheReplicator-worker");
				// Daemon workers cannot keep the JVM alive if tasks are still running after
				// shutdownNow.
				t.setDaemon(true);
				return t;
			}
		});

		try {
			CompletionService<TransferOutcome> completions = new ExecutorCompletionService<TransferOutcome>(pool);

			int submitted = 0;
			for (final String key : keys) {
				if (cancelled) {
					break;
				}
				completions.submit(new Callable<TransferOutcome>() {
					@Override
					public TransferOutcome call() {
						// Each task checks cancelled again when it starts, so tasks queued before
						// a cancel make no network calls.
						if (cancelled) {
							// null marks a task skipped after cancellation
							return null;
						}
						return new TransferOutcome(key, transferEntry(key));
					}
				});
				submitted++;
			}

			// Monitor/drain loop, this calling thread is the only one touching `result`
			// and the listener, so we don't need synchronization here.
			for (int completed = 0; completed < submitted; completed++) {
				TransferOutcome outcome;
				try {
					// take() blocks until the next task finishes, in completion order rather than
					// submission order.
					outcome = completions.take().get();
				} catch (InterruptedException e) {
					// The interrupt flag is restored so the caller of run can still see it. The run
					// ends as cancelled, and the tasks not yet started make no calls.
					Thread.currentThread().interrupt();
					cancelled = true;
					logger.info("Replication interrupted at {}/{} entries",
							transferred + skipped + errors, totalKeys);
					break;
				} catch (ExecutionException e) {
					//shouldn't happen since transferEntry() catches internally,
					//but guard against it anyway so we never silently drop a key.
					logger.error("Replication task failed unexpectedly", e.getCause());
					errors++;
					continue;
				}

				// Tasks skipped after a cancel are counted in neither transferred nor errors.
				if (null == outcome) {
					continue;
				}

				if (outcome.ok) {
					transferred++;
				} else {
					errors++;
					if (listener != null) {
						listener.onError(outcome.key, new RuntimeException(
								"putToCache failed for key: " + outcome.key));
					}
				}

				// Keep the public result object in sync so callers polling
				// replicator.getCurrentResult() see live progress.
				result.setTransferred(transferred);
				result.setErrors(errors);

				if (listener != null) {
					// remaining is everything not yet decided. With 10 keys, 4 skipped, 3
					// transferred and 1 error, it is 2.
					listener.onProgress(transferred, skipped, errors,
							totalKeys - transferred - skipped - errors);
				}

				// Cancel is checked after each result. Results not yet taken are abandoned, and
				// shutdownNow stops their tasks.
				if (cancelled) {
					logger.info("Replication cancelled by operator at {}/{} entries",
							transferred + skipped + errors, totalKeys);
					break;
				}
			}
		} finally {
			// shutdownNow so that if we bailed out early (interrupt/cancel)
			// queued-but-unstarted tasks are never run.
			pool.shutdownNow();
		}
	}

	/**
	 * Transfer a single cache entry from source to target.
	 * @return true if successfully written to the target cache.
	 */
	private boolean transferEntry(String key) {
		try {
			// A null entry counts as an error, not as a skip.
			WebResponse entry = source.getFromCache(key);
			if (entry == null) {
				// Should not happen since key came from source, but handle gracefully
				logger.warn("Entry vanished from source between key-list and fetch: key={}", key);
				return false;
			}

			boolean ok = target.putToCache(key, entry);
			if (!ok) {
				logger.warn("putToCache returned failure for key={} on target {}", key, result.getTargetUrl());
			}
			return ok;
		} catch (Exception e) {
			logger.error("Failed to transfer entry: key={}", key, e);
			return false;
		}
	}

	/**
	 * Compute elapsed wall-clock time in milliseconds from a {@link System#nanoTime()}
	 * start value. Monotonic and not affected by system clock changes.
	 */
	private static long elapsedMillis(long startNanos) {
		// Integer division truncates, so 1,999,999 ns gives 1 ms.
		return (System.nanoTime() - startNanos) / 1000000L;
	}

	/**
	 * Get the current result snapshot (which may still be updating if running asynchronously).
	 */
	public ReplicationResult getCurrentResult() {
		return result;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Cancel a running replication. Has no effect if not running.
	 */
	public void cancel() {
		if (running) {
			logger.info("Cancellation requested for replication {} -> {}", result.getSourceUrl(), result.getTargetUrl());
			// cancelled is volatile so that both the workers and the monitor loop see this write.
			cancelled = true;
		}
	}
}
