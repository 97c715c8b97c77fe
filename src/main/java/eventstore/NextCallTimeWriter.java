/*
 * Upserts the next request time for one context name and priority into next_call_times, and is
 * meant to run through runInTransaction.
 */
package eventstore;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import event.EventContext;

/**
 * Stores the next call time of a context, replacing any earlier one.
 */
public final class NextCallTimeWriter implements DatabaseFunction {
    private final long nextCallTimeMs;
    private final EventContext context;

    public NextCallTimeWriter(long nextCallTimeMs, EventContext context) {
        this.nextCallTimeMs = nextCallTimeMs;
        this.context = context;
    }

    @Override
    public Object apply(Object database) {
        SQLiteDatabase db = (SQLiteDatabase) database;
        ContentValues values = new ContentValues();
        values.put("context_name", this.context.name);
        values.put("priority", this.context.priority.ordinal());
        values.put("next_request_ms", this.nextCallTimeMs);
        // CONFLICT_REPLACE on the (context_name, priority) key removes the old row first, so
        // writing 1000 and then 2000 for one context leaves a single row holding 2000.
        db.insertWithOnConflict(DatabaseEventStore.NEXT_CALL_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return null;
    }
}
