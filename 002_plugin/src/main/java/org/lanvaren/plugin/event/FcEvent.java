package org.lanvaren.plugin.event;

/**
 * An event emitted by a LanvaRen node, tagged with the node that produced it and the site
 * that node belongs to.
 */
public interface FcEvent {

    /** Longest URI carried by an event. */
    int MAX_URI_LENGTH = 512;

    /** Time of the event. */
    long time();

    /** Node that emitted the event. */
    String node();

    /** Site the node belongs to. */
    String site();

    /**
     * The event's type string. Constant per record type.
     */
    String type();
}
