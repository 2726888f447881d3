package com.miritec.android.ui.members;

import android.app.Activity;

import com.miritec.android.ui.settings.SettingsFragment;

/**
 * What the user does about themself as a member of their circles: their profile, where they edit
 * it.
 */
public class MemberActions {
    public static void start(Activity activity) {
        openEditProfile(activity);
    }

    public static void openEditProfile(Activity activity) {
        SettingsFragment.start(activity);
    }
}
