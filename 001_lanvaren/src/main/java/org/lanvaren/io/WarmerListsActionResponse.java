package org.lanvaren.io;

import java.util.ArrayList;
import java.util.List;

import org.lanvaren.warmer.WarmerListInfo;

/**
 * Result of a warmer list-directory inventory: the lists in warmer/ with their facts
 * plus the node's editing settings. An unlistable warmer/ is a status-"ERROR" answer
 * naming the refusal.
 */
public class WarmerListsActionResponse extends ActionResponse {

    /**
     * This starts as an empty list, so getLists never returns null when listing failed and
     * setLists was not called.
     */
    private List<WarmerListInfo> lists = new ArrayList<>();

    /** Whether this node accepts replace/delete of lists (front-cache.warmer.list-write). */
    private boolean listWrite;

    /** Largest file this node's editor reads. */
    private long editMaxBytes;

    /** Largest list this node accepts on upload. */
    private long maxListBytes;


    /**
     * The no-arg form defaults to warmer-lists with OK. The settings stay 0 or false until set.
     */
    public WarmerListsActionResponse() {
        setAction("warmer-lists");
        setResponseStatus("OK");
    }

    public WarmerListsActionResponse(String action) {
        setAction(action);
        setResponseStatus("OK");
    }


    /** Status-"ERROR" answer with the given reason; chainable. */
    public WarmerListsActionResponse refuse(String reason) {
        // The editing settings set before the refusal are kept in the answer.
        setResponseStatus("ERROR");
        setErrorDescription(reason);
        return this;
    }

    public List<WarmerListInfo> getLists() {
        return lists;
    }

    public void setLists(List<WarmerListInfo> lists) {
        this.lists = lists;
    }

    public boolean isListWrite() {
        return listWrite;
    }

    public void setListWrite(boolean listWrite) {
        this.listWrite = listWrite;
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
