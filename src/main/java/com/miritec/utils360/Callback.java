package com.miritec.utils360;

/**
 * Work handed to a scheduler, run later on the scheduler's thread.
 */
public interface Callback {
    void onCallback();
}
