/*
 * Returns one random UUID per install, generated on the first call and read back from private
 * SharedPreferences after that; clearing app data yields a new id.
 */
package com.prisalio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** A stable id for this install: a random UUID made once and kept in SharedPreferences. */
public class DeviceId {
    private static final String PREFS_NAME = "device_prefs";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Synchronized on the class so two first calls in one process cannot each generate and store a
     * different UUID.
     */
    public static synchronized String get(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
