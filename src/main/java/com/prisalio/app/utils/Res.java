/*
 * Resolves layout, view id and string resource ids from their names at run time through
 * Resources.getIdentifier in the app's own package, so callers must check for 0 before using the
 * result.
 */
package com.prisalio.app.utils;

import android.content.Context;

/** Resource ids looked up by name; 0 when the name does not exist. */
public class Res {
    public static int layout(Context context, String name) {
        return lookup(context, name, "layout");
    }

    public static int id(Context context, String name) {
        return lookup(context, name, "id");
    }

    public static int string(Context context, String name) {
        return lookup(context, name, "string");
    }

    private static int lookup(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
