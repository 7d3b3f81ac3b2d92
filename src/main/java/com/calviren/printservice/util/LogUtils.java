/*
 * One static call passes a tag and a message on at debug level.
 */
package com.calviren.printservice.util;

import android.util.Log;

/**
 * Debug logging through android.util.Log.
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
