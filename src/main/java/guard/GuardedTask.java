/*
 * Single-method interface whose execute returns an untyped Object result.
 */
package guard;

/**
 * A unit of work that returns a result.
 */
public interface GuardedTask {
    Object execute();
}
