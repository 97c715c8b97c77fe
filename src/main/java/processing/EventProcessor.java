/*
 * Immutable bundle of the event store, metrics store and clock, passed around as one object; both
 * stores can be one DatabaseEventStore, which implements both interfaces.
 */
package processing;

import clock.Clock;

import eventstore.EventStore;
import eventstore.MetricsStore;

/**
 * Holds the stores and the clock that event tasks work with.
 */
public final class EventProcessor {
    public final EventStore eventStore;
    public final MetricsStore metricsStore;
    public final Clock clock;

    public EventProcessor(EventStore eventStore, MetricsStore metricsStore, Clock clock) {
        this.eventStore = eventStore;
        this.metricsStore = metricsStore;
        this.clock = clock;
    }
}
