/*
 * Carries the settings for one warming run. Jackson fills it from the submitted form and skips
 * unknown fields, and unset fields keep the defaults below. Preflight validates it and echoes it
 * back in its report.
 */
package org.lanvaren.warmer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Parameters of one warming run, as the form submits them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WarmerRunParams {

    /**
     * Name of the list; preflight resolves and opens it through the list store.
     */
    private String list;
    private String mode = WarmRequest.MODE_FILL;
    private String keyBase;
    private String clientType = "bot";
    /**
     * Preflight adds this to each request's cost in its ETA; it is 0 unless set.
     */
    private long delayMs;
    /**
     * Preflight divides its ETA by this, treating it as the number of requests running at once.
     */
    private int concurrency = 1;
    private long resumeFromLine;

    public String getList() {
        return list;
    }

    public void setList(String list) {
        this.list = list;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getKeyBase() {
        return keyBase;
    }

    public void setKeyBase(String keyBase) {
        this.keyBase = keyBase;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public long getDelayMs() {
        return delayMs;
    }

    public void setDelayMs(long delayMs) {
        this.delayMs = delayMs;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    public long getResumeFromLine() {
        return resumeFromLine;
    }

    public void setResumeFromLine(long resumeFromLine) {
        this.resumeFromLine = resumeFromLine;
    }

}
