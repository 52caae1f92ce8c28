// Stand-in for ViseLog: formats the message and hands it to android.util.Log.
package com.vise.log;

import android.util.Log;

import java.util.IllegalFormatException;

public final class ViseLog {
    private static final String TAG = "ViseLog";

    private ViseLog() {
    }

    public static void d(Object message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    /** Falls back to the pattern and the arguments side by side when they do not fit together. */
    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format + " " + java.util.Arrays.toString(args);
        }
    }
}
