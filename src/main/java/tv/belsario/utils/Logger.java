/*
 * Wraps Android's Log so that every log level can be switched on or off in one place.
 */
package tv.belsario.utils;

import android.util.Log;

import app.build.BuildInfo;

/**
 * The SDK's log: VERBOSE lets every level through, INFO lets info, warnings and errors through,
 * NONE keeps the SDK quiet.
 */
public class Logger {

    /**
     * Levels are checked by equality, not by order: only VERBOSE lets v and d through, and any
     * level except NONE lets i, w and e through.
     */
    public enum TYPE {
        NONE, INFO, VERBOSE
    }

    /**
     * Starts at VERBOSE when the build enables logging and at NONE otherwise; setLogLevel replaces
     * this at runtime.
     */
    private static TYPE logLevel = BuildInfo.LOGGING_ENABLED ? TYPE.VERBOSE : TYPE.NONE;

    public static void setLogLevel(TYPE type) {
        logLevel = type;
    }

    public static void v(String tag, String msg) {
        if (logLevel == TYPE.VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (logLevel == TYPE.VERBOSE) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (logLevel != TYPE.NONE) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (logLevel != TYPE.NONE) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logLevel != TYPE.NONE) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (logLevel != TYPE.NONE) {
            Log.e(tag, msg, throwable);
        }
    }
}
