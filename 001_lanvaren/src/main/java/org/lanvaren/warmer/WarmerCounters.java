/*
 * Jackson bean with one count per result kind; it has only getters and setters, so callers change
 * counts by writing new totals. processed is never stored: its getter sums the five counts each
 * time it is called.
 */
package org.lanvaren.warmer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What a run delivered, per result kind.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WarmerCounters {

    private long stored;
    private long fresh;
    private long notCacheable;
    private long failed;
    private long invalid;

    /** Derived, never stored; the setter only exists so Jackson round-trips the field. */
    public long getProcessed() {
        // For example, stored 3, fresh 1, notCacheable 0, failed 2 and invalid 0 give 6.
        return stored + fresh + notCacheable + failed + invalid;
    }

    /**
     * Any processed value read from JSON is dropped here, so it can never disagree with the sum of
     * the five counts.
     */
    public void setProcessed(long ignored) {
    }

    public long getStored() {
        return stored;
    }

    public void setStored(long stored) {
        this.stored = stored;
    }

    public long getFresh() {
        return fresh;
    }

    public void setFresh(long fresh) {
        this.fresh = fresh;
    }

    public long getNotCacheable() {
        return notCacheable;
    }

    public void setNotCacheable(long notCacheable) {
        this.notCacheable = notCacheable;
    }

    public long getFailed() {
        return failed;
    }

    public void setFailed(long failed) {
        this.failed = failed;
    }

    public long getInvalid() {
        return invalid;
    }

    public void setInvalid(long invalid) {
        this.invalid = invalid;
    }
}
