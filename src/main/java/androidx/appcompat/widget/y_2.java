package androidx.appcompat.widget;

import event.EventData;

import java.util.Map;

/**
 * Builder for EventData.
 */
public final class y_2 {
    private final String payload;
    private final Map<String, String> metadata;

    public y_2(String payload, Map<String, String> metadata) {
        this.payload = payload;
        this.metadata = metadata;
    }

    public y_2 a(String name, String value) {
        this.metadata.put(name, value);
        return this;
    }

    public EventData c() {
        return new EventData(this.payload, this.metadata);
    }
}
