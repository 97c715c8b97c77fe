/*
 * Returns the current wall-clock time in milliseconds from an overridable method.
 */
package clock;

/**
 * Wall clock in ms. Tests may subclass it to fix the time.
 */
public class Clock {
    public long getTime() {
        return System.currentTimeMillis();
    }
}
