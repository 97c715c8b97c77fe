/*
 * Assembles an EventContext: the name goes through setName while priority and extras are public
 * fields set directly, and any unset field reaches the context as null.
 */
package event;

import transport.Priority;

/**
 * Builder for EventContext.
 */
public final class EventContextBuilder {
    private String name;
    public Priority priority;
    public byte[] extras;

    public EventContextBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public EventContext build() {
        return new EventContext(this.name, this.priority, this.extras);
    }
}
