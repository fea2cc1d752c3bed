package com.lorlenix.wygamesdk.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "WyGameSdk";

    public static void logError(String msg) {
        // Log.e refuses a null message.
        Log.e(TAG, String.valueOf(msg));
    }
}
