package com.miritec.android.models.gson;

import com.miritec.android.utils.Copyable;

import java.util.TimerTask;

/**
 * Represents the JSON object which contains information about whether
 * another circle member is typing
 */
public class KeyboardPresence implements Copyable
{
    /**
     * ID of the circle member who is typing now or just stopped typing
     */
    public String userId;

    /**
     * Whether the circle member is typing now or not
     */
    public boolean typing;

    /**
     * Amount of time until we should stop this indicator
     */
    public int timeout;

    /**
     * transient keeps the task out of serialization; it is only a local timer handle.
     */
    public transient TimerTask timeoutTask;

    /**
     * Makes a shallow copy of this object
     */
    @Override
    public KeyboardPresence clone()
    {
        // timeoutTask is not copied, so the clone has no pending timeout.
        KeyboardPresence presence = new KeyboardPresence();
        presence.userId = this.userId;
        presence.timeout = this.timeout;
        presence.typing = this.typing;

        return presence;
    }
}
