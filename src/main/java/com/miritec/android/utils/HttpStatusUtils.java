/*
 * Sorts HTTP statuses into success and failure: any code from 200 through 299 succeeds, so UNKNOWN
 * (-1) and a null status fail.
 */
package com.miritec.android.utils;

/**
 * Tells successful HTTP statuses from failures.
 */
public class HttpStatusUtils {
    public static final ResponseStatus OK = ResponseStatus.OK;

    public static boolean isSuccess(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    public static boolean isSuccess(ResponseStatus status) {
        return status != null && isSuccess(status.code);
    }
}
