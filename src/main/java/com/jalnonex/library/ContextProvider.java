package com.jalnonex.library;

import android.content.Context;

/**
 * Gives the library's Bluetooth classes the application context. Building one stores it for every
 * later call, so it must be built before the first JalnonexDevice.
 */
public class ContextProvider {
    private static final String TAG = "JalnonexLibrary";

    private static Context appContext = null;

    public ContextProvider(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getTag() {
        return TAG;
    }
}
