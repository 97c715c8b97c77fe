/*
 * Holds an event destination: name, priority and extras; the extras array is kept as given, not
 * copied, so later changes by the caller show through.
 */
package event;

import transport.Priority;

/**
 * Identifies where events go: a name, a priority and opaque extras carried along.
 */
public final class EventContext {
    public final String name;
    public final Priority priority;
    public final byte[] extras;

    public EventContext(String name, Priority priority, byte[] extras) {
        this.name = name;
        this.priority = priority;
        this.extras = extras;
    }

    public static EventContextBuilder builder() {
        return new EventContextBuilder();
    }
}
