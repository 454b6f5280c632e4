/*
 * Writes messages to the Android log under one fixed tag, each prefixed with the calling thread,
 * file, line and method. isLoggingEnabled returns true, so every call logs.
 */
package com.zaltevio.digital.util;

import android.util.Log;

public class LogUtils {
    public static void logVerbose(String message) {
        if (isLoggingEnabled()) {
            Log.v("moshimoshi", buildLogMessage(message));
        }

    }

    public static boolean isLoggingEnabled() {
        return true;
    }

    public static void logDebug(String message) {
        if (isLoggingEnabled()) {
            Log.d("moshimoshi", buildLogMessage(message));
        }
    }

    public static void logWarning(String message) {
        if (isLoggingEnabled()) {
            Log.w("moshimoshi", buildLogMessage(message));
        }
    }

    public static void logError(String message) {
        if (isLoggingEnabled()) {
            Log.e("moshimoshi", buildLogMessage(message));
        }
    }

    private static String buildLogMessage(String message) {
        // Index 4 skips the frames of the stack walk itself, this method and the log method on
        // Android's runtime, so it names the code that called logError or its siblings. Any extra
        // wrapper in between would shift this by one frame.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
        return "[ "
                + Thread.currentThread().getName() + " / "
                + caller.getFileName() + " / "
                + caller.getLineNumber() + " / "
                + caller.getMethodName() + "() ]\n" + message + "\n\n";
    }
}
