package com.miritec.android.location;

/**
 * Extra keys of the location ServiceRequests.
 */
public class ServiceRequestKeys {
    /** The parameters sent, as a JSON string */
    public static final String DATA = "data";
}
