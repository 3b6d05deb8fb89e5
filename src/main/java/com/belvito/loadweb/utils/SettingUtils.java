/*
 * Stores the session token in one private preferences file, shared by every screen that reads or
 * writes it.
 */
package com.belvito.loadweb.utils;

import android.content.Context;

/**
 * Keeps the session token in the app's SharedPreferences, so that it survives a restart.
 */
public class SettingUtils {
    private static final String PREFS = "loadweb";
    private static final String TOKEN = "token";

    public static String getToken(Context ctx) {
        // Gives an empty string when no token has been stored.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN, "");
    }

    public static void setToken(Context ctx, String token) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(TOKEN, token).apply();
    }
}
