/*
 * Wraps one cursor operation chosen by an int mode fixed at construction, and runs it on the
 * cursor given to apply.
 */
package callbacks;

import android.database.Cursor;

/**
 * A function of a cursor, chosen by mode. Mode 13: whether the cursor has a row.
 */
public final class CursorFunction {
    private final int mode;

    public CursorFunction(int mode) {
        this.mode = mode;
    }

    public Object apply(Cursor cursor) {
        // A mode other than 13 is accepted by the constructor and fails only when apply runs.
        switch (this.mode) {
            case 13:
                // moveToNext also moves the cursor forward, so each call uses up one row.
                return Boolean.valueOf(cursor.moveToNext());
            default:
                throw new IllegalArgumentException("Unknown cursor function mode: " + this.mode);
        }
    }
}
