package com.miritec.android.utils;

/**
 * A model that hands out copies of itself.
 */
public interface Copyable<T> {
    T clone();
}
