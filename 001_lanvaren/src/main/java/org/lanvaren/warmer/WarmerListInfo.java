package org.lanvaren.warmer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One list in the warmer directory: its name, size, modification time and entry count, and
 * whether it is small enough to edit whole.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WarmerListInfo {

    private String name;
    private long bytes;
    private long modified;
    /** Invalid lines are counted as entries too. */
    private long entries;
    private boolean editable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public long getEntries() {
        return entries;
    }

    public void setEntries(long entries) {
        this.entries = entries;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
