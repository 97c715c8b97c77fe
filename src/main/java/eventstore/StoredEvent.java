/*
 * Pairs the events table _id read by loadEvents with the context queried and the event built from
 * the row's payload.
 */
package eventstore;

import event.EventContext;
import event.EventData;

/**
 * An event as loaded from the store, with its row id.
 */
public final class StoredEvent {
    public final long id;
    public final EventContext context;
    public final EventData event;

    public StoredEvent(long id, EventContext context, EventData event) {
        this.id = id;
        this.context = context;
        this.event = event;
    }
}
