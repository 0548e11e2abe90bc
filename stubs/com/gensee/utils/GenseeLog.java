/*
 * Stand-in for the Gensee SDK's logger, which can't be had here: writes to Android's Log.
 */
package com.gensee.utils;

import android.util.Log;

public class GenseeLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
