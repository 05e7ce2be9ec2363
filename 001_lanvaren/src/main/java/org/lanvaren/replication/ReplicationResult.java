package org.lanvaren.replication;

/**
 * Counters for one replication. The monitor thread writes them while callers may read them through
 * getCurrentResult.
 */
public class ReplicationResult {

	public static final String STATUS_COMPLETED = "COMPLETED";
	public static final String STATUS_COMPLETED_WITH_ERRORS = "COMPLETED_WITH_ERRORS";
	public static final String STATUS_CANCELLED = "CANCELLED";
	public static final String STATUS_FAILED = "FAILED";
	public static final String STATUS_RUNNING = "RUNNING";
	public static final String STATUS_IDLE = "IDLE";

	private String sourceUrl;
	private String targetUrl;
	/** Total number of keys reported by the source cache at the start of replication. */
	private long totalSourceKeys;
	private long transferred;
	private long skipped;
	private long errors;
	private long durationMillis;
	private String status;

	/**
	 * The status stays null here, which isTerminal treats as not terminal.
	 */
	public ReplicationResult() {
	}

	public ReplicationResult(String sourceUrl, String targetUrl) {
		this.sourceUrl = sourceUrl;
		this.targetUrl = targetUrl;
		// Starts as RUNNING, so run() sets the final status itself.
		this.status = STATUS_RUNNING;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public long getTotalSourceKeys() {
		return totalSourceKeys;
	}

	public void setTotalSourceKeys(long totalSourceKeys) {
		this.totalSourceKeys = totalSourceKeys;
	}

	public long getTransferred() {
		return transferred;
	}

	public void setTransferred(long transferred) {
		this.transferred = transferred;
	}

	public long getSkipped() {
		return skipped;
	}

	public void setSkipped(long skipped) {
		this.skipped = skipped;
	}

	public long getErrors() {
		return errors;
	}

	public void setErrors(long errors) {
		this.errors = errors;
	}

	public long getDurationMillis() {
		return durationMillis;
	}

	public void setDurationMillis(long durationMillis) {
		this.durationMillis = durationMillis;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** Processed so far = transferred + skipped + errors. */
	public long getProcessed() {
		// For example, 6 transferred, 3 skipped and 1 error gives 10 processed.
		return transferred + skipped + errors;
	}

	/**
	 * Remaining keys at the source still needing a decision (transfer/skip/error),
	 * clamped at zero, or {@code -1} when {@code totalSourceKeys} is {@code <= 0}.
	 */
	public long getRemaining() {
		if (totalSourceKeys <= 0) {
			return -1;
		}
		// With 10 source keys and 12 processed, this returns 0 rather than -2.
		return Math.max(0, totalSourceKeys - getProcessed());
	}

	/**
	 * Fraction of {@code totalSourceKeys} processed so far, or {@code -1.0}
	 * when {@code totalSourceKeys} is {@code <= 0} (not yet known or source
	 * was empty). A negative value is a sentinel for "progress not yet
	 * measurable", not a degenerate fraction.
	 */
	public double getProgressFraction() {
		if (totalSourceKeys <= 0) {
			return -1.0;
		}
		// 25 processed out of 100 gives 0.25.
		return (double) getProcessed() / (double) totalSourceKeys;
	}

	/** True if the replication has reached a terminal state (no further updates expected). */
	public boolean isTerminal() {
		// RUNNING, IDLE and null all count as not terminal.
		return STATUS_COMPLETED.equals(status)
				|| STATUS_COMPLETED_WITH_ERRORS.equals(status)
				|| STATUS_CANCELLED.equals(status)
				|| STATUS_FAILED.equals(status);
	}

	@Override
	public String toString() {
		return "ReplicationResult{" +
				"sourceUrl='" + sourceUrl + '\'' +
				", targetUrl='" + targetUrl + '\'' +
				", transferred=" + transferred +
				", skipped=" + skipped +
				", errors=" + errors +
				", durationMillis=" + durationMillis +
				", status='" + status + '\'' +
				'}';
	}
}
