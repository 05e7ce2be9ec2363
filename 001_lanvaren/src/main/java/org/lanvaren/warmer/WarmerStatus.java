/*
 * Gathers the warmer's live progress, the last run's summary, the checkpoint and the configured
 * limits into one snapshot that serializes to a single JSON object for the dashboard. It only
 * holds values: nothing here checks that fields agree, such as currentLine against totalEntries or
 * ratePerSecond against etaSeconds. The one guard is that recentErrors never becomes null, and
 * unknown fields are ignored when JSON is read back.
 */
package org.lanvaren.warmer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything the dashboard shows about the warmer in one object: the current run, the last one and the
 * configured limits.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WarmerStatus {

    private String state;
    private String pauseReason;
    private String waitingReason;
    /**
     * Same params type that preflight reports, so a run's settings show in the shape they were
     * submitted.
     */
    private WarmerRunParams params;
    /**
     * Same kind of value that preflight reports for a request.
     */
    private String loopbackTarget;
    private long startedAt;
    private long totalEntries;
    private long currentLine;
    private String currentEntry;
    private String failedList;
    private WarmerCounters counters;
    private double ratePerSecond;
    /** -1 while unknown - an ETA of 0 would read as a finished job. */
    private long etaSeconds = -1;
    /**
     * Holds WarmerError entries, the type preflight builds from a line number, the line text and a
     * reason. It starts empty, so serialization gives an empty list rather than null.
     */
    private List<WarmerError> recentErrors = new ArrayList<>();
    /**
     * lastRun and checkpoint are independent objects, and either may be null because nothing here
     * sets them.
     */
    private WarmerRunSummary lastRun;
    private WarmerCheckpoint checkpoint;

    // configuration, so the form can show the limits
    private boolean enabled;
    private boolean listWrite;
    /**
     * These are the defaults offered in the form. WarmerRunParams has its own built-in defaults
     * (fill mode, client type "bot", concurrency 1), which apply to any field the form leaves out.
     */
    private String defaultKeyBase;
    private long defaultDelayMs;
    private int maxConcurrency;
    private String defaultClientType;
    private long editMaxBytes;
    private long maxListBytes;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPauseReason() {
        return pauseReason;
    }

    public void setPauseReason(String pauseReason) {
        this.pauseReason = pauseReason;
    }

    public String getWaitingReason() {
        return waitingReason;
    }

    public void setWaitingReason(String waitingReason) {
        this.waitingReason = waitingReason;
    }

    public WarmerRunParams getParams() {
        return params;
    }

    public void setParams(WarmerRunParams params) {
        this.params = params;
    }

    public String getLoopbackTarget() {
        return loopbackTarget;
    }

    public void setLoopbackTarget(String loopbackTarget) {
        this.loopbackTarget = loopbackTarget;
    }

    public long getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(long startedAt) {
        this.startedAt = startedAt;
    }

    public long getTotalEntries() {
        return totalEntries;
    }

    public void setTotalEntries(long totalEntries) {
        this.totalEntries = totalEntries;
    }

    public long getCurrentLine() {
        return currentLine;
    }

    public void setCurrentLine(long currentLine) {
        this.currentLine = currentLine;
    }

    public String getCurrentEntry() {
        return currentEntry;
    }

    public void setCurrentEntry(String currentEntry) {
        this.currentEntry = currentEntry;
    }

    public String getFailedList() {
        return failedList;
    }

    public void setFailedList(String failedList) {
        this.failedList = failedList;
    }

    public WarmerCounters getCounters() {
        return counters;
    }

    public void setCounters(WarmerCounters counters) {
        this.counters = counters;
    }

    public double getRatePerSecond() {
        return ratePerSecond;
    }

    public void setRatePerSecond(double ratePerSecond) {
        this.ratePerSecond = ratePerSecond;
    }

    public long getEtaSeconds() {
        return etaSeconds;
    }

    public void setEtaSeconds(long etaSeconds) {
        this.etaSeconds = etaSeconds;
    }

    public List<WarmerError> getRecentErrors() {
        return recentErrors;
    }

    public void setRecentErrors(List<WarmerError> recentErrors) {
        // Swaps a null for a fresh empty list, whether the null comes from code or from a JSON
        // field, so getRecentErrors never returns null.
        this.recentErrors = null == recentErrors ? new ArrayList<>() : recentErrors;
    }

    public WarmerRunSummary getLastRun() {
        return lastRun;
    }

    public void setLastRun(WarmerRunSummary lastRun) {
        this.lastRun = lastRun;
    }

    public WarmerCheckpoint getCheckpoint() {
        return checkpoint;
    }

    public void setCheckpoint(WarmerCheckpoint checkpoint) {
        this.checkpoint = checkpoint;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isListWrite() {
        return listWrite;
    }

    public void setListWrite(boolean listWrite) {
        this.listWrite = listWrite;
    }

    public String getDefaultKeyBase() {
        return defaultKeyBase;
    }

    public void setDefaultKeyBase(String defaultKeyBase) {
        this.defaultKeyBase = defaultKeyBase;
    }

    public long getDefaultDelayMs() {
        return defaultDelayMs;
    }

    public void setDefaultDelayMs(long defaultDelayMs) {
        this.defaultDelayMs = defaultDelayMs;
    }

    public int getMaxConcurrency() {
        return maxConcurrency;
    }

    public void setMaxConcurrency(int maxConcurrency) {
        this.maxConcurrency = maxConcurrency;
    }

    public String getDefaultClientType() {
        return defaultClientType;
    }

    public void setDefaultClientType(String defaultClientType) {
        this.defaultClientType = defaultClientType;
    }

    public long getEditMaxBytes() {
        return editMaxBytes;
    }

    public void setEditMaxBytes(long editMaxBytes) {
        this.editMaxBytes = editMaxBytes;
    }

    public long getMaxListBytes() {
        return maxListBytes;
    }

    public void setMaxListBytes(long maxListBytes) {
        this.maxListBytes = maxListBytes;
    }

}
