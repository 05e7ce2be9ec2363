/*
 * Jackson bean that holds a saved run position, with no logic of its own. ignoreUnknown lets it
 * read JSON that carries fields it does not declare. Whoever fills it has to set nextLine and
 * counters from the same moment, and the stored checksum lets a reader compare the current list
 * with the one the run started on.
 */
package org.lanvaren.warmer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A run's progress: parameters, a checksum of the list, the index of the next line and the
 * counter state at that moment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WarmerCheckpoint {

    /**
     * The run parameters as given when the run started, kept so a resume can reuse them.
     */
    private WarmerRunParams params;
    private String listSha256;
    /**
     * Position in the list where processing continues, paired with the counters saved alongside
     * it.
     */
    private long nextLine;
    private WarmerCounters counters;
    private long startedAt;
    private long savedAt;
    /**
     * A plain flag set by the saver; nothing in this class derives it from the other fields.
     */
    private boolean resumable;

    public WarmerRunParams getParams() {
        return params;
    }

    public void setParams(WarmerRunParams params) {
        this.params = params;
    }

    public String getListSha256() {
        return listSha256;
    }

    public void setListSha256(String listSha256) {
        this.listSha256 = listSha256;
    }

    public long getNextLine() {
        return nextLine;
    }

    public void setNextLine(long nextLine) {
        this.nextLine = nextLine;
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

    public long getSavedAt() {
        return savedAt;
    }

    public void setSavedAt(long savedAt) {
        this.savedAt = savedAt;
    }

    public boolean isResumable() {
        return resumable;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }
}
