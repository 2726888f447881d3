package com.miritec.android.utils;

import android.content.Context;

/**
 * A failed server call: the connection or parsing failed, or the server answered with an error
 * status.
 */
public class ApiException extends Exception {

    private final int mStatusCode;

    public ApiException(String message) {
        super(message);
        mStatusCode = -1;
    }

    public ApiException(int statusCode, String message) {
        super(message);
        mStatusCode = statusCode;
    }

    public ApiException(ResponseStatus status, String message) {
        this(status == null ? -1 : status.code, message);
    }

    public ApiException(Context context, Exception cause) {
        super(cause.getLocalizedMessage(), cause);
        mStatusCode = -1;
    }

    /**
     * The HTTP status the server answered with, or -1 when no answer was read.
     */
    public int getStatusCode() {
        return mStatusCode;
    }
}
