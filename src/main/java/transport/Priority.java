/*
 * Ordinals as stored: DEFAULT 0, VERY_LOW 1, HIGHEST 2.
 */
package transport;

/**
 * Delivery priority of an event context. The store saves it as its ordinal, so keep the order.
 */
public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
