/*
 * Declares an empty final class with no members or behavior.
 */
package com.miritec.android.places;

public final class PlacesEmpty {
}
