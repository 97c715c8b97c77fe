/*
 * Adapts one object to several unrelated callback interfaces, and the interface method that runs
 * decides how primary and secondary are cast. For billing, BillingHelper builds it with itself and
 * a listener, and the product-details and acknowledge callbacks forward to BillingHelper's static
 * dispatch methods. apply serves as a database function: it fills one batch of stored events,
 * starting with the requested priority and then taking other priorities, and merges their metadata
 * rows. execute either records dropped-event counts or deletes events by id, depending on kind.
 * onCancel cancels a transition and then runs a follow-up action.
 */
package com.prisalio.app.billing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.os.CancellationSignal;
import androidx.transition.Transition;
import androidx.transition.TransitionCanceller;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;

import transport.Priority;

import event.EventContext;
import event.EventContextBuilder;
import event.EventDataBuilder;

import health.DropReason;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import eventstore.DatabaseEventStore;
import eventstore.DatabaseFunction;
import eventstore.MetadataEntry;
import eventstore.StoreConfig;
import eventstore.StoredEvent;

import guard.GuardedTask;

import processing.EventProcessor;

public final class BillingCallbackAdapter implements ProductDetailsResponseListener, AcknowledgePurchaseResponseListener,
        CancellationSignal.OnCancelListener, GuardedTask, DatabaseFunction {
    /**
     * Read only by execute, where 3 selects the delete branch and any other value selects the
     * drop-count branch; BillingHelper passes 0 and 1 for callbacks that never read it.
     */
    public final int kind;
    /**
     * Untyped on purpose: each callback casts primary and secondary to what it expects, so a wrong
     * pairing at construction shows up as a ClassCastException only when the callback fires.
     */
    public final Object primary;
    public final Object secondary;

    public BillingCallbackAdapter(Object primary, Object secondary, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public Object apply(Object input) {
        DatabaseEventStore store = (DatabaseEventStore) this.primary;
        EventContext criteria = (EventContext) this.secondary;
        SQLiteDatabase database = (SQLiteDatabase) input;
        StoreConfig limits = store.config;
        ArrayList events = store.loadEvents(database, criteria, limits.loadBatchSize);
        for (Priority priority : Priority.values()) {
            // The requested priority was loaded before the loop, so it is skipped here to avoid
            // loading the same events twice.
            if (priority != criteria.priority) {
                int remaining = limits.loadBatchSize - events.size();
                if (remaining <= 0) break;

                EventContextBuilder queryBuilder = EventContext.builder();
                queryBuilder.setName(criteria.name);
                if (priority == null) {
                    throw new NullPointerException("Null priority");
                }
                queryBuilder.priority = priority;
                // The alternate criteria copy name and extras, so they differ from the original
                // only in priority.
                queryBuilder.extras = criteria.extras;
                EventContext alternateCriteria = queryBuilder.build();
                events.addAll(store.loadEvents(database, alternateCriteria, remaining));
            }
        }
        HashMap metadataByEvent = new HashMap();
        // Builds a single clause such as "event_id IN (3,7,9)" so that the metadata for the whole
        // batch comes back in one query instead of one query per event.
        StringBuilder sql = new StringBuilder("event_id IN (");
        for (int i = 0; i < events.size(); i++) {
            sql.append(((StoredEvent) events.get(i)).id);
            if (i < events.size() - 1) {
                sql.append(',');
            }
        }
        sql.append(')');
        Cursor cursor = database.query("event_metadata", new String[]{"event_id", "name", "value"}, sql.toString(), null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                long eventId = cursor.getLong(0);
                // Groups metadata rows by their boxed event id; the get and containsKey lookups
                // below use boxed long keys as well, so the keys match.
                Set set = (Set) metadataByEvent.get(eventId);
                if (set == null) {
                    set = new HashSet();
                    metadataByEvent.put(eventId, set);
                }
                set.add(new MetadataEntry(cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading a row throws.
            cursor.close();
        }
        // ListIterator.set swaps each entry in place, which keeps the priority order of the batch;
        // events with no metadata rows are left as they were.
        ListIterator iterator = events.listIterator();
        while (iterator.hasNext()) {
            StoredEvent eventEntry = (StoredEvent) iterator.next();
            long id = eventEntry.id;
            if (metadataByEvent.containsKey(id)) {
                EventDataBuilder metadataBuilder = eventEntry.event.toBuilder();
                for (MetadataEntry pair : (Set<MetadataEntry>) metadataByEvent.get(id)) {
                    metadataBuilder.addMetadata(pair.name, pair.value);
                }
                // The event is rebuilt through its builder with the extra metadata, and the
                // rebuilt event keeps the original id and context.
                iterator.set(new StoredEvent(id, eventEntry.context, metadataBuilder.build()));
            }
        }
        return events;
    }

    @Override
    public Object execute() {
        // Any kind other than 3 reaches default, so the drop-count branch also runs for unexpected
        // kinds.
        switch (this.kind) {
            default:
                EventProcessor holder = (EventProcessor) this.primary;
                HashMap dropCounts = (HashMap) this.secondary;
                for (Map.Entry entry : (Set<Map.Entry>) dropCounts.entrySet()) {
                    // The map values are Integer counts and are widened to long; each key is used
                    // as the log source, and each source gets one drop record under the same
                    // reason.
                    long count = (Integer) entry.getValue();
                    DatabaseEventStore store = (DatabaseEventStore) holder.metricsStore;
                    store.recordDroppedEvents(count, DropReason.INVALID_PAYLOD, (String) entry.getKey());
                }
                return null;
            case 3:
                EventProcessor holder2 = (EventProcessor) this.primary;
                Iterable ids = (Iterable) this.secondary;
                DatabaseEventStore store2 = (DatabaseEventStore) holder2.eventStore;
                // An empty id collection is skipped, so no DELETE is built with an empty id list.
                if (ids.iterator().hasNext()) {
                    String sql = "DELETE FROM events WHERE _id in " + DatabaseEventStore.toIdList(ids);
                    store2.getDatabase().compileStatement(sql).execute();
                    return null;
                }
                return null;
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        BillingHelper.dispatchAcknowledgeResult((BillingHelper) this.primary, (BillingHelper.AcknowledgeListener) this.secondary, result);
    }

    @Override
    public void onCancel() {
        Transition transition = (Transition) this.primary;
        Runnable action = (Runnable) this.secondary;
        // The transition is cancelled before the action runs, so the action sees it already
        // cancelled.
        TransitionCanceller.cancel(transition);
        action.run();
    }

    @Override
    public void onProductDetailsResponse(BillingResult result, List list) {
        BillingHelper.dispatchProductDetailsResult((BillingHelper) this.primary, (BillingHelper.ProductDetailsListener) this.secondary, result, list);
    }
}
