package eventstore;

/**
 * Marker for the store that holds events.
 */
public interface EventStore {
}
