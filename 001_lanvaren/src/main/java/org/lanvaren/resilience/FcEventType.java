package org.lanvaren.resilience;

/**
 * The events a command can emit.
 */
public enum FcEventType {
    /**
     * Ordinals index the metric arrays in FcCommandMetrics; a new constant adds a slot in each of
     * them.
     */
    SUCCESS,
    FAILURE,
    TIMEOUT,
    BAD_REQUEST,
    SHORT_CIRCUITED,
    THREAD_POOL_REJECTED,
    SEMAPHORE_REJECTED,
    FALLBACK_SUCCESS,
    FALLBACK_FAILURE,
    FALLBACK_REJECTION,
    EXCEPTION_THROWN,
    RESPONSE_FROM_CACHE,
    COLLAPSED,
    /** Not an outcome of the guarded execution: an observation by the watchdog that the
     * execution exceeded its configured time budget. The execution is not aborted. */
    BUDGET_OVERRUN_OBSERVED;

    /** Outcomes that count as a failure. */
    public boolean isFailureOutcome() {
        // Unlike FcCommandMetrics.getRollingErrorCount, this counts SHORT_CIRCUITED as a failure.
        return this == FAILURE
                || this == TIMEOUT
                || this == SHORT_CIRCUITED
                || this == THREAD_POOL_REJECTED
                || this == SEMAPHORE_REJECTED;
    }
}
