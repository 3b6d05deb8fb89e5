package com.belvito.loadweb.utils;

/**
 * App settings. Not final, so a test can point the app at another server.
 */
public class ConfigConstants {
    /** The app's key, sent with checkUsers and checkTokens. */
    public static String ACCESS_TOKEN = "loadweb-android";
    /** The splash screen waits while this is true. */
    public static boolean ACTIVE = true;
    /** Splash screen time in milliseconds. */
    public static int splashTime = 2000;
    /** Base address of the server; each call's name is appended to it. */
    public static String SERVER_URL = "http://localhost:8080/";
    /** Web address opened by WebViewActivity with the session token. */
    public static String WEB_URL = "http://localhost:8080/web";
}
