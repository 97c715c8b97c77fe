package androidx.fragment.app;

/**
 * The action run after a transition is cancelled.
 */
public final class d_2 implements Runnable {
    private final Runnable action;

    public d_2(Runnable action) {
        this.action = action;
    }

    @Override
    public void run() {
        this.action.run();
    }
}
