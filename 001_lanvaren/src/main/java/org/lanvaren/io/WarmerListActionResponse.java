package org.lanvaren.io;

import org.lanvaren.warmer.WarmerListInfo;
import org.lanvaren.warmer.WarmerListView;

/**
 * Result of a single warmer list operation: the detail view (get, optionally with grep
 * matches), the written file facts (put), the delete outcome, or - on refusal - a
 * status-"ERROR" answer naming the reason (on a base-hash mismatch currentHash names
 * the file that is there now).
 */
public class WarmerListActionResponse extends ActionResponse {

    /** For get. */
    private WarmerListView list;

    /** For put. */
    private WarmerListInfo written;

    /** For delete - false (with an ERROR answer) when there was no such file. */
    private boolean deleted;

    /** For put: the hash of the file that is there now, on base-hash mismatch. */
    private String currentHash;


    /**
     * The no-arg form defaults to get-warmer-list with OK. The list, written and currentHash
     * fields stay null and deleted stays false until set.
     */
    public WarmerListActionResponse() {
        setAction("get-warmer-list");
        setResponseStatus("OK");
    }

    public WarmerListActionResponse(String action) {
        setAction(action);
        setResponseStatus("OK");
    }


    /** Status-"ERROR" answer with the given reason; chainable. */
    public WarmerListActionResponse refuse(String reason) {
        // Only status and reason change. Fields already set are kept, which is how currentHash
        // travels with a put refusal.
        setResponseStatus("ERROR");
        setErrorDescription(reason);
        return this;
    }

    public WarmerListView getList() {
        return list;
    }

    public void setList(WarmerListView list) {
        this.list = list;
    }

    public WarmerListInfo getWritten() {
        return written;
    }

    public void setWritten(WarmerListInfo written) {
        this.written = written;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getCurrentHash() {
        return currentHash;
    }

    public void setCurrentHash(String currentHash) {
        this.currentHash = currentHash;
    }

}
