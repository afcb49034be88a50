/*
 * Wraps android.util.Log calls so they produce output only while DEBUG_MODE is set, and turns HTML
 * fragments into single-line plain text.
 */
package com.brarilix.app.util;

import android.text.Html;
import android.util.Log;

/**
 * Miscellaneous helper methods.
 */


public class Utils {


    public static final String LOG_TAG = "Abiding Radio";

    /**
     * Not final, and each log helper reads it on every call, so flipping it at runtime turns all
     * their output on or off.
     */
    public static boolean DEBUG_MODE = false;
    public static final String HOST = "http://";



    public static final String PACKAGE = "app.brarilix.com";
    public static final String PREFERENCES_FILE = "brarilix";


    public static void Log(String text) {
        if(DEBUG_MODE)
            Log.i(LOG_TAG, text);
    }

    public static void LogD(String tag, String text) {
        if(DEBUG_MODE)
            Log.d(tag, text);
    }

    public static void LogI(String tag, String text) {
        if(DEBUG_MODE)
            Log.i(tag, text);
    }

    public static void LogW(String tag, String text) {
        if(DEBUG_MODE)
            Log.w(tag, text);
    }

    /**
     * Returns "" for null; otherwise renders entities, drops tags, maps newlines, no-break spaces
     * and U+FFFC to spaces, then trims, so "<p>a&nbsp;b</p>" yields "a b".
     */
    public static String stripHtml(String html) {

                if (html != null) {

                    return Html.fromHtml(html).toString()
                            .replace('\n', ' ').replace('\u00a0', ' ')
                            .replace('\uFFFC', ' ').trim();
                }
                else return "";


        }

}
