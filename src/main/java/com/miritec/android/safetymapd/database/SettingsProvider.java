/*
 * Declares a settings class that adds no members to PreferenceHelper.
 */
package com.miritec.android.safetymapd.database;

import com.miritec.android.messaging.PreferenceHelper;

public class SettingsProvider extends PreferenceHelper {
}
