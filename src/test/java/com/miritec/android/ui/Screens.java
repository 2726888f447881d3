package com.miritec.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/** Starts screens as the system would (through the manifest) and follows what they start. */
public final class Screens {
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    private Screens() {
    }

    /** The manifest's launcher intent. */
    public static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Creates and resumes the activity the intent resolves to. */
    public static Activity start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName c = intent.getComponent() != null ? intent.getComponent() : intent.resolveActivity(app.getPackageManager());
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), intent);
        STARTED.add(controller);
        return controller.setup().get();
    }

    /** Destroys the activities started here, which lets their background work end. */
    public static void closeAll() {
        for (ActivityController<?> controller : STARTED) {
            try {
                controller.close();
            } catch (RuntimeException e) {
                // an activity that failed to start has nothing to close
            }
        }
        STARTED.clear();
    }

    /** Starts the intent and each activity started after it; the last one is in front. */
    public static Activity launch(Intent intent) throws Exception {
        Activity front = start(intent);
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            front = start(next);
        }
        return front;
    }

    /** The texts of the visible text views of the activity's window. */
    public static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString().trim();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }
}
