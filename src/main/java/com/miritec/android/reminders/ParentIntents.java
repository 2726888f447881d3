package com.miritec.android.reminders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.ui.base.LauncherActivity;

/**
 * The screen the reminder screens go up to: the app's start screen (its launcher activity), which
 * opens the map.
 */
public class ParentIntents {
    public static Intent createParentIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Named, as an implicit MAIN/LAUNCHER intent resolves only with the DEFAULT category.
        intent.setClass(context, LauncherActivity.class);
        return intent;
    }

    public static Intent createUpIntent(Activity activity) {
        return createParentIntent(activity).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public static void start(Activity activity) {
        activity.startActivity(createUpIntent(activity));
    }
}
