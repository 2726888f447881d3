package com.miritec.android.utils;

/**
 * HTTP statuses the callers compare ApiResponse.status with.
 */
public class HttpStatus {
    public static final ResponseStatus OK = ResponseStatus.OK;
}
