package org.lanvaren.plugin.event;

import java.util.List;
import java.util.Set;

/**
 * Consumes {@link FcEvent}s of the declared {@linkplain #subscribes() classes}.
 */
public interface EventListener {

    /**
     * The event classes this listener receives.
     */
    Set<Class<? extends FcEvent>> subscribes();

    /**
     * Receives a batch of events.
     */
    void onEvents(List<FcEvent> events);
}
