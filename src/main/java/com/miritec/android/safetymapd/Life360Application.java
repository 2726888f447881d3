/*
 * Declares an application class that adds no members of its own to AppExecutors.
 */
package com.miritec.android.safetymapd;

import com.miritec.android.AppExecutors;

public class Life360Application extends AppExecutors {
}
