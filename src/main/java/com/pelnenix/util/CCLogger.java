package com.pelnenix.util;

import android.util.Log;

/**
 * The app's logger, written to android.util.Log.
 */
public final class CCLogger {

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
