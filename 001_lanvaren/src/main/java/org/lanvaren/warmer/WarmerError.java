/*
 * Carries one refused entry for Jackson; the no-argument constructor and setters let Jackson build
 * it, and unknown properties are ignored when reading.
 */
package org.lanvaren.warmer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One refused entry: its line number, the entry, the reason and when.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WarmerError {

    private long line;
    private String entry;
    private String reason;
    private long at;

    /**
     * Jackson needs this constructor to create the object before it calls the setters.
     */
    public WarmerError() {
    }

    public WarmerError(long line, String entry, String reason, long at) {
        this.line = line;
        this.entry = entry;
        this.reason = reason;
        this.at = at;
    }

    public long getLine() {
        return line;
    }

    public void setLine(long line) {
        this.line = line;
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public long getAt() {
        return at;
    }

    public void setAt(long at) {
        this.at = at;
    }
}
