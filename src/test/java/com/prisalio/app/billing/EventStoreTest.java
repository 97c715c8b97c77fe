/*
 * Exercises DatabaseEventStore on a Robolectric SQLite database. Rows are written straight into
 * the tables with SQL, the code under test is driven through BillingCallbackAdapter,
 * PurchasesQueryCallback and EventProcessor, and the results are read back with raw queries.
 * open() runs before every test, so each test gets a fresh store whose StoreConfig is 3, and an
 * EventProcessor whose clock is fixed. The last test instead checks the order in which a
 * transition's cancel listener and an action run.
 */
package com.prisalio.app.billing;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import clock.Clock;
import event.EventContext;
import eventstore.DatabaseEventStore;
import eventstore.StoreConfig;
import eventstore.StoredEvent;
import health.DropReason;
import processing.EventProcessor;
import transport.Priority;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {

    private DatabaseEventStore store;
    private SQLiteDatabase db;
    private EventProcessor processor;

    @Before
    public void open() {
        // The database handle is taken from the store itself, so rows written by the helpers and
        // rows read by the store share one database.
        store = new DatabaseEventStore(RuntimeEnvironment.getApplication(), new StoreConfig(3));
        db = store.getDatabase();
        // The store fills both store arguments of the processor, and the clock always answers 1000
        // ms, so any time derived from it is 1000 plus the requested delay.
        processor = new EventProcessor(store, store, new Clock() {
            @Override public long getTime() { return 1_000L; }
        });
    }

    /**
     * Inserts one event row, storing the priority by its ordinal, and returns the new row id so
     * tests can compare ids in batches and deletions.
     */
    private long event(String context, Priority priority, String payload) {
        db.execSQL("INSERT INTO events (context_name, priority, payload) VALUES (?, ?, ?)",
                new Object[]{context, priority.ordinal(), payload});
        // last_insert_rowid() is per connection, and the insert and this query use the same db, so
        // it returns the id of the row just written.
        return query("SELECT last_insert_rowid()").get(0);
    }

    /**
     * Returns the first column of every result row as a long, binding args to the ? placeholders
     * in order; an empty result gives an empty list.
     */
    private List<Long> query(String sql, String... args) {
        List<Long> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) out.add(c.getLong(0));
        }
        return out;
    }

    @Test
    public void loadsABatchWithMetadataFillingFromOtherPriorities() {
        // Events alternate between priorities and contexts so the batch must pick by context and
        // order by priority rather than by insertion order.
        long first = event("c", Priority.VERY_LOW, "a");
        // Same priority but context "other": it must never appear in a batch loaded for context
        // "c".
        event("other", Priority.VERY_LOW, "x");
        long second = event("c", Priority.DEFAULT, "b");
        event("c", Priority.HIGHEST, "c");
        long third = event("c", Priority.VERY_LOW, "d");
        // Only the DEFAULT event gets metadata, so the assertions can tell attached metadata apart
        // from none.
        db.execSQL("INSERT INTO event_metadata (event_id, name, value) VALUES (?, ?, ?)", new Object[]{second, "k", "v"});

        // runInTransaction returns a plain result, hence the unchecked cast to the batch list.
        List<StoredEvent> batch = (List<StoredEvent>) store.runInTransaction(
                new BillingCallbackAdapter(store, new EventContext("c", Priority.VERY_LOW, null), 0));

        // Its own priority first, then DEFAULT; the batch size (3) leaves HIGHEST out.
        assertEquals(List.of(first, third, second), List.of(batch.get(0).id, batch.get(1).id, batch.get(2).id));
        assertEquals(3, batch.size());
        assertEquals(Priority.DEFAULT, batch.get(2).context.priority);
        assertEquals("b", batch.get(2).event.payload);
        // The metadata row inserted for second comes back as a map on its event.
        assertEquals(Map.of("k", "v"), batch.get(2).event.metadata);
        // An event without metadata rows gets an empty map, not null.
        assertEquals(Map.of(), batch.get(0).event.metadata);
    }

    @Test
    public void recordsDroppedEventsPerSourceAndReason() {
        // Two drops are already stored for "src" before the processor adds more, so the test
        // checks that counts add up instead of being overwritten.
        store.recordDroppedEvents(2, DropReason.INVALID_PAYLOD, "src");
        HashMap<String, Integer> drops = new HashMap<>(Map.of("src", 3, "other", 1));
        // The map gives drop counts per source: 3 more for "src" and 1 for the new source "other".
        new BillingCallbackAdapter(processor, drops, 0).execute();

        // The reason column is compared as text, so the reason's number is turned into a string
        // for the query binding.
        String reason = String.valueOf(DropReason.INVALID_PAYLOD.getNumber());
        String sql = "SELECT events_dropped_count FROM log_event_dropped WHERE log_source = ? AND reason = ?";
        // 2 stored earlier plus 3 from the map gives 5 for "src"; "other" starts at 0 and ends at
        // 1.
        assertEquals(List.of(5L), query(sql, "src", reason));
        assertEquals(List.of(1L), query(sql, "other", reason));
    }

    @Test
    public void deletesEventsByIdWithTheirMetadata() {
        long a = event("c", Priority.DEFAULT, "a");
        long b = event("c", Priority.DEFAULT, "b");
        long c = event("c", Priority.DEFAULT, "c");
        db.execSQL("INSERT INTO event_metadata (event_id, name, value) VALUES (?, ?, ?)", new Object[]{a, "k", "v"});

        // An empty id list deletes nothing; all three events must remain.
        new BillingCallbackAdapter(processor, List.of(), 3).execute();
        assertEquals(3, query("SELECT _id FROM events").size());
        new BillingCallbackAdapter(processor, List.of(a, c), 3).execute();
        assertEquals(List.of(b), query("SELECT _id FROM events"));
        // Deleting a also removes its metadata row, so no row in event_metadata may point at a
        // deleted event.
        assertEquals(List.of(), query("SELECT event_id FROM event_metadata"));
    }

    @Test
    public void storesTheNextCallTimeFromTheClock() {
        EventContext context = new EventContext("c", Priority.HIGHEST, null);
        // With the clock at 1000 ms, a delay of 500 gives 1500, and the second call with 700 gives
        // 1700.
        new PurchasesQueryCallback(processor, context, 500).execute();
        new PurchasesQueryCallback(processor, context, 700).execute();

        // Exactly one row with 1700 shows that the later call replaced the earlier time for the
        // same context and priority instead of adding a row.
        assertEquals(List.of(1_700L), query("SELECT next_request_ms FROM next_call_times WHERE context_name = ? AND priority = ?",
                "c", String.valueOf(Priority.HIGHEST.ordinal())));
    }

    @Test
    public void cancelsTheTransitionThenRunsTheAction() {
        List<String> order = new ArrayList<>();
        // The listener records when the transition reports its cancel, so the list captures the
        // order of the two effects.
        Transition fade = new Fade().addListener(new TransitionListenerAdapter() {
            @Override public void onTransitionCancel(Transition t) { order.add("cancel"); }
        });
        new BillingCallbackAdapter(fade, (Runnable) () -> order.add("action"), 0).onCancel();
        // The cancel must be reported before the action runs.
        assertEquals(List.of("cancel", "action"), order);
    }
}
