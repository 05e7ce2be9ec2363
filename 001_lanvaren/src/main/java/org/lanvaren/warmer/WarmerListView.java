/*
 * Carries what WarmerListStore.read returns for a list. The summary fields and the hash are always
 * filled. After that, an editable list has its normalized content, and a larger list has a total
 * line count with head and tail previews instead. head and tail start as empty lists. matches
 * stays null unless a caller sets it.
 */
package org.lanvaren.warmer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A list as shown: a small list whole, a large one as a summary with
 * head and tail previews.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WarmerListView {

    private String name;
    private long bytes;
    private long modified;
    /**
     * Counts invalid lines as well as valid ones, so invalid is always a part of entries.
     */
    private long entries;
    private long invalid;
    private boolean editable;
    /** Present only when editable. */
    private String content;
    /**
     * SHA-256 over the normalized on-disk content; sending it back as baseHash lets a write refuse
     * when the file has changed since it was read.
     */
    private String hash;
    /** Present only when not editable. */
    private long lines;
    private List<WarmerLine> head = new ArrayList<>();
    private List<WarmerLine> tail = new ArrayList<>();
    /**
     * Unlike head and tail, this has no empty default and stays null unless set.
     */
    private List<WarmerLine> matches;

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

    public long getInvalid() {
        return invalid;
    }

    public void setInvalid(long invalid) {
        this.invalid = invalid;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public long getLines() {
        return lines;
    }

    public void setLines(long lines) {
        this.lines = lines;
    }

    public List<WarmerLine> getHead() {
        return head;
    }

    public void setHead(List<WarmerLine> head) {
        this.head = head;
    }

    public List<WarmerLine> getTail() {
        return tail;
    }

    public void setTail(List<WarmerLine> tail) {
        this.tail = tail;
    }

    public List<WarmerLine> getMatches() {
        return matches;
    }

    public void setMatches(List<WarmerLine> matches) {
        this.matches = matches;
    }
}
