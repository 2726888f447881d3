package com.miritec.android.models.gson;

/**
 * A user has read a message: {"messageId","userId","timestamp"} (timestamp in seconds).
 */
public class MessageReadReceipt {
    public String messageId;
    public String userId;
    public long timestamp;
}
