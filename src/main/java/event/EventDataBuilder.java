/*
 * Adds metadata entries to a payload's map and builds an EventData from them.
 */
package event;

import java.util.Map;

/**
 * Builder for EventData.
 */
public final class EventDataBuilder {
    private final String payload;
    private final Map<String, String> metadata;

    public EventDataBuilder(String payload, Map<String, String> metadata) {
        this.payload = payload;
        this.metadata = metadata;
    }

    public EventDataBuilder addMetadata(String name, String value) {
        this.metadata.put(name, value);
        return this;
    }

    public EventData build() {
        // The same map goes into the built event, so addMetadata calls made after build change
        // that event too.
        return new EventData(this.payload, this.metadata);
    }
}
