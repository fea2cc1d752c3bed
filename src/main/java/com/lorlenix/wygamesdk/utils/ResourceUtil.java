/*
 * Looks up resources by name through a context that init stores statically. Every other method
 * reads that context, so the lookups fail and getContext returns null until init has run.
 */
package com.lorlenix.wygamesdk.utils;

import android.content.Context;

/**
 * Description :按名称取资源，SDK不依赖R
 * PackageName : com.lorlenix.wygamesdk.utils
 */
public class ResourceUtil {

    private static Context context;

    public static void init(Context c) {
        // Keeps the application context rather than the activity passed in, so a finished activity
        // is not held.
        context = c.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static int getResourceId(String name, String type) {
        // getIdentifier gives 0 when no resource has that name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getString(int id) {
        return context.getString(id);
    }

    public static int getInteger(int id) {
        return context.getResources().getInteger(id);
    }
}
