package androidx.transition;

/** Outlined helper: Transition.cancel() is protected, so it is reached from the library's package. */
public final class c_2 {
    public static void cancel(Transition transition) {
        transition.cancel();
    }
}
