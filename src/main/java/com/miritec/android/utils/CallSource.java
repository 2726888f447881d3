package com.miritec.android.utils;

/**
 * Who a call offered by CallDialogs goes to.
 */
public enum CallSource {
    LIVE_ADVISOR
}
