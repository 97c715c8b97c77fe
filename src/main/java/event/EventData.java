/*
 * Pairs an event's payload with its metadata map, which is stored as given.
 */
package event;

import java.util.HashMap;
import java.util.Map;

/**
 * One event: its payload and its metadata (name to value).
 */
public final class EventData {
    public final String payload;
    public final Map<String, String> metadata;

    public EventData(String payload, Map<String, String> metadata) {
        this.payload = payload;
        this.metadata = metadata;
    }

    public EventDataBuilder toBuilder() {
        // The copy keeps builder edits off this event, and it allows edits when the metadata is
        // immutable, as with the empty map from loadEvents.
        return new EventDataBuilder(this.payload, new HashMap<>(this.metadata));
    }
}
