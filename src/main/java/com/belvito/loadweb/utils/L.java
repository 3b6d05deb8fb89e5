/*
 * Writes debug messages to the Android log under one fixed tag; null logs as "null".
 */
package com.belvito.loadweb.utils;

import android.util.Log;

/**
 * Short-hand logger for the app.
 */
public class L {
    private static final String TAG = "loadweb";

    public static void p(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
