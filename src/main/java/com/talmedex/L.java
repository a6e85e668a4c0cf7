/*
 * Passes debug messages straight to Android's Log.d with the caller's tag.
 */
package com.talmedex;

import android.util.Log;

/**
 * Logging for the tracking client.
 */
public class L {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
