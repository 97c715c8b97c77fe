/*
 * Gives each drop reason an explicit number, so reordering the constants does not change stored
 * values.
 */
package health;

/**
 * Why events were dropped. The number is what the store saves.
 */
public enum DropReason {
    INVALID_PAYLOD(5);

    private final int number;

    DropReason(int number) {
        this.number = number;
    }

    public int getNumber() {
        return this.number;
    }
}
