/*
 * Implements three unrelated roles, chosen by which interface method is called, and reads owner,
 * target and count differently in each. As a database function, apply adds a dropped-event count
 * to the row for a log source and reason, inserting the row if none exists. As a guarded task,
 * execute stores a next call time equal to the current clock plus count milliseconds for an event
 * context, inside a store transaction. As a purchases listener, it passes a BillingHelper, its
 * preferences and the query time to the purchase-check handler.
 */
package com.prisalio.app.billing;

import callbacks.CursorFunction;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;

import event.EventContext;

import java.util.List;

import health.DropReason;

import processing.EventProcessor;

import eventstore.DatabaseEventStore;
import eventstore.DatabaseFunction;
import eventstore.NextCallTimeWriter;

import guard.GuardedTask;

public final class PurchasesQueryCallback implements PurchasesResponseListener, GuardedTask, DatabaseFunction {
    public final Object owner;
    public final Object target;
    /**
     * Holds a number of dropped events in apply, a delay in milliseconds in execute, and the
     * purchase-check timestamp in onQueryPurchasesResponse.
     */
    public final long count;

    public PurchasesQueryCallback(Object owner, Object target, long count) {
        this.owner = owner;
        this.target = target;
        this.count = count;
    }

    @Override
    public Object apply(Object obj) {
        String[] args = new String[2];
        String source = (String) this.owner;
        args[0] = source;
        DropReason reason = (DropReason) this.target;
        SQLiteDatabase database = (SQLiteDatabase) obj;
        args[1] = Integer.toString(reason.getNumber());
        // The existence result is read as a Boolean and unboxed at the !exists test, which chooses
        // between insert and update.
        Boolean exists = (Boolean) DatabaseEventStore.withCursor(database.rawQuery("SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?", args), new CursorFunction(13));
        long dropped = this.count;
        if (!exists) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("log_source", source);
            contentValues.put("reason", reason.getNumber());
            contentValues.put("events_dropped_count", dropped);
            database.insert("log_event_dropped", null, contentValues);
            return null;
        }
        // Adds to the stored count rather than overwriting it, so an existing count of 5 and a
        // count of 3 become 8; the log source and reason are bound as arguments.
        database.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + " + dropped + " WHERE log_source = ? AND reason = ?", new String[]{source, Integer.toString(reason.getNumber())});
        return null;
    }

    @Override
    public Object execute() {
        EventProcessor holder = (EventProcessor) this.owner;
        EventContext eventContext = (EventContext) this.target;
        // For example, a clock reading of 10,000 and a count of 500 give a next call time of
        // 10,500.
        long nextMs = holder.clock.getTime() + this.count;
        DatabaseEventStore store = (DatabaseEventStore) holder.eventStore;
        store.runInTransaction(new NextCallTimeWriter(nextMs, eventContext));
        return null;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List list) {
        // The count passed here is the time the check started, which the handler stores as the
        // last check time on an OK response.
        BillingHelper.dispatchPurchaseCheckResult((BillingHelper) this.owner, (SharedPreferences) this.target, this.count, result, list);
    }
}
