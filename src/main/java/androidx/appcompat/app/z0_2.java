package androidx.appcompat.app;

import event.EventContext;

import transport.Priority;

/**
 * Builder for EventContext.
 */
public final class z0_2 {
    private String name;
    public Priority h;
    public byte[] g;

    public z0_2 q(String name) {
        this.name = name;
        return this;
    }

    public EventContext d() {
        return new EventContext(this.name, this.h, this.g);
    }
}
