package com.miritec.android.utils;

/**
 * A problem worth reporting that the app recovers from without telling the user.
 */
public class Life360SilentException extends Exception {
    private static final String LOG_TAG = "SilentException";

    public Life360SilentException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Reports the problem to the log; the caller carries on.
     */
    public static void report(Throwable t) {
        Logger.logException(LOG_TAG, String.valueOf(t.getMessage()), t);
    }
}
