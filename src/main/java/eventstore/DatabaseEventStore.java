/*
 * Owns the SQLite database for events: it creates four tables on first open, enables foreign keys
 * on every open and gives access to the writable database. Reads go through loadEvents or
 * withCursor, which always closes its cursor; writes go through runInTransaction, which runs a
 * DatabaseFunction such as NextCallTimeWriter inside one transaction. Priorities are stored as
 * enum ordinals, and event_metadata rows hang off events rows through a cascading foreign key.
 */
package eventstore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import callbacks.CursorFunction;

import com.prisalio.app.billing.PurchasesQueryCallback;

import event.EventContext;
import event.EventData;

import health.DropReason;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * SQLite-backed store for events, their metadata, drop counts and next call times.
 */
public final class DatabaseEventStore extends SQLiteOpenHelper implements EventStore, MetricsStore {
    static final String DATABASE_NAME = "event_store.db";
    static final int SCHEMA_VERSION = 1;
    static final String NEXT_CALL_TABLE = "next_call_times";

    public final StoreConfig config;

    public DatabaseEventStore(Context context, StoreConfig config) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
        this.config = config;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Needed so deleting an event also deletes its metadata rows.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_name TEXT NOT NULL,"
                + " priority INTEGER NOT NULL, payload TEXT)");
        db.execSQL("CREATE TABLE event_metadata (event_id INTEGER NOT NULL"
                + " REFERENCES events(_id) ON DELETE CASCADE, name TEXT NOT NULL, value TEXT)");
        db.execSQL("CREATE INDEX event_metadata_event_id ON event_metadata (event_id)");
        // One counter row per log source and reason pair; a second plain insert for the same pair
        // conflicts with the primary key.
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL,"
                + " events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))");
        // At most one next-call time per context name and priority, which NextCallTimeWriter
        // relies on to replace the old value.
        db.execSQL("CREATE TABLE " + NEXT_CALL_TABLE + " (context_name TEXT NOT NULL, priority INTEGER NOT NULL,"
                + " next_request_ms INTEGER NOT NULL, PRIMARY KEY (context_name, priority))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only schema version 1 exists.
    }

    public SQLiteDatabase getDatabase() {
        // Opens or creates the file on first use, running onConfigure and, for a new file,
        // onCreate; it throws if the database cannot be opened.
        return getWritableDatabase();
    }

    /** Events of the context's name and priority, oldest first, at most limit; metadata not loaded. */
    public ArrayList<StoredEvent> loadEvents(SQLiteDatabase db, EventContext context, int limit) {
        ArrayList<StoredEvent> events = new ArrayList<>();
        // Priority is matched by its ordinal, bound as text. Example: with limit 3 and matching
        // rows 5, 7, 9 and 12, rows 5, 7 and 9 come back.
        Cursor cursor = db.query("events", new String[]{"_id", "payload"}, "context_name = ? AND priority = ?",
                new String[]{context.name, Integer.toString(context.priority.ordinal())},
                null, null, "_id ASC", Integer.toString(limit));
        try {
            while (cursor.moveToNext()) {
                EventData event = new EventData(cursor.getString(1), Collections.emptyMap());
                events.add(new StoredEvent(cursor.getLong(0), context, event));
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    public void recordDroppedEvents(long count, DropReason reason, String logSource) {
        // The count, reason and source go to PurchasesQueryCallback, which runs as the
        // DatabaseFunction inside one transaction.
        runInTransaction(new PurchasesQueryCallback(logSource, reason, count));
    }

    /** Formats ids as "(1,2,3)" for an IN clause. */
    public static String toIdList(Iterable<?> ids) {
        // Example: ids 4 and 8 give "(4,8)", and an empty iterable gives "()"; each element is
        // appended through its toString.
        StringBuilder sb = new StringBuilder("(");
        Iterator<?> it = ids.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(',');
            }
        }
        return sb.append(')').toString();
    }

    public static Object withCursor(Cursor cursor, CursorFunction fn) {
        try {
            return fn.apply(cursor);
        } finally {
            cursor.close();
        }
    }

    public Object runInTransaction(DatabaseFunction fn) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        // setTransactionSuccessful is reached only if apply returns, so an exception rolls back
        // everything apply wrote, and endTransaction in finally always ends the transaction.
        try {
            Object result = fn.apply(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }
}
