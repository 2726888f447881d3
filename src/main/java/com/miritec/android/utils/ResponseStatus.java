package com.miritec.android.utils;

/**
 * The HTTP status of a server response, as ApiResponse.status carries it.
 */
public enum ResponseStatus {
    OK(200),
    CREATED(201),
    ACCEPTED(202),
    NO_CONTENT(204),
    NOT_MODIFIED(304),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    CONFLICT(409),
    SERVER_ERROR(500),
    SERVICE_UNAVAILABLE(503),
    UNKNOWN(-1);

    public final int code;

    ResponseStatus(int code) {
        this.code = code;
    }

    /**
     * The constant for an HTTP code; a code not listed here gives UNKNOWN.
     */
    public static ResponseStatus fromCode(int code) {
        for (ResponseStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
