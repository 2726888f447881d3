package com.miritec.android.utils;

/**
 * Thrown when data handed to a component can't be used.
 */
public class InvalidDataException extends Exception {
    public InvalidDataException(String message) {
        super(message);
    }
}
