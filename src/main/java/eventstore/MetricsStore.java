package eventstore;

/**
 * Marker for the store that holds drop counts.
 */
public interface MetricsStore {
}
