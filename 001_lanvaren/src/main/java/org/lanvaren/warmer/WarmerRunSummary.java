package org.lanvaren.warmer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * How a finished run ended: its parameters, counters, start and end, outcome ("completed",
 * "stopped" or "failed"), the list of its failed entries, why it paused and the error it ended on.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WarmerRunSummary {

    private WarmerRunParams params;
    private WarmerCounters counters;
    private long startedAt;
    private long endedAt;
    private String outcome;
    /** null when no entry failed. */
    private String failedList;
    private List<String> pauseReasons;
    /** null unless the run failed. */
    private String error;

    public WarmerRunParams getParams() {
        return params;
    }

    public void setParams(WarmerRunParams params) {
        this.params = params;
    }

    public WarmerCounters getCounters() {
        return counters;
    }

    public void setCounters(WarmerCounters counters) {
        this.counters = counters;
    }

    public long getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(long startedAt) {
        this.startedAt = startedAt;
    }

    public long getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(long endedAt) {
        this.endedAt = endedAt;
    }

    public String getOutcome() {
        return outcome;
    }

    public void setOutcome(String outcome) {
        this.outcome = outcome;
    }

    public String getFailedList() {
        return failedList;
    }

    public void setFailedList(String failedList) {
        this.failedList = failedList;
    }

    public List<String> getPauseReasons() {
        return pauseReasons;
    }

    public void setPauseReasons(List<String> pauseReasons) {
        this.pauseReasons = pauseReasons;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
