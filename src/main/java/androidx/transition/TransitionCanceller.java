/*
 * Lets code outside the package cancel a Transition through one static pass-through call.
 */
package androidx.transition;

/** Transition.cancel() is protected, so it is reached from the library's package. */
public final class TransitionCanceller {
    public static void cancel(Transition transition) {
        transition.cancel();
    }
}
