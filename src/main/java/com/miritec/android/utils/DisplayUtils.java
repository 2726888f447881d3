package com.miritec.android.utils;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Screen units, thread checks, receivers, comparisons and other small helpers shared across the
 * app.
 */
public class DisplayUtils {
    private static final String LOG_TAG = "DisplayUtils";

    /**
     * Nothing to set up: display metrics are read from the Resources on each call.
     */
    public static void init() {
    }

    public static void ensureInitialized() {
        init();
    }

    public static int dpToPx(Resources resources, int dp) {
        return Math.round(dp * resources.getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, int dp) {
        return dpToPx(context.getResources(), dp);
    }

    public static int dipToPx(Context context, int dp) {
        return dpToPx(context.getResources(), dp);
    }

    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Logs a warning when called off the main thread.
     */
    public static void checkMainThread() {
        if (!isMainThread()) {
            Logger.warn(LOG_TAG, "Expected the main thread, on " + Thread.currentThread().getName());
        }
    }

    public static void checkUiThread() {
        checkMainThread();
    }

    public static void checkThread() {
        checkMainThread();
    }

    public static void check() {
        checkMainThread();
    }

    /**
     * Logs a warning when called on the main thread.
     */
    public static void ensureNotMainThread() {
        if (isMainThread()) {
            Logger.warn(LOG_TAG, "Expected a background thread");
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEqual(Object a, Object b) {
        return areEqual(a, b);
    }

    /**
     * Same fix: coordinates, accuracy and time all match (or both are null).
     */
    public static boolean isSameLocation(MapLocation a, MapLocation b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getLatitude() == b.getLatitude() && a.getLongitude() == b.getLongitude()
                && a.getAccuracy() == b.getAccuracy() && a.getTime() == b.getTime();
    }

    public static boolean isActiveCircle(Context context, Circle circle) {
        String activeId = CircleManager.getInstance(context).getActiveCircleId();
        return circle != null && activeId != null && activeId.equals(circle.getId());
    }

    /**
     * Members of the cached circle whose invite is still pending; empty when the circle isn't
     * cached.
     */
    public static List<FamilyMember> getPendingMembers(Context context, String circleId) {
        List<FamilyMember> pending = new ArrayList<FamilyMember>();
        Circle circle = circleId == null ? null : CircleManager.getInstance(context).getCircle(circleId);
        if (circle != null) {
            for (FamilyMember member : circle.getFamilyMembers()) {
                if (member.features != null && member.features.pendingInvite) {
                    pending.add(member);
                }
            }
        }
        return pending;
    }

    /**
     * Pending members of the circle who are among the device's contacts (same email address or
     * phone number); none when the contacts can't be read.
     */
    public static List<FamilyMember> getMatchingContacts(Context context, String circleId) {
        List<FamilyMember> matching = new ArrayList<FamilyMember>();
        ContentResolver cr = context.getContentResolver();
        for (FamilyMember member : getPendingMembers(context, circleId)) {
            try {
                Cursor email = TextUtils.isEmpty(member.getEmail()) ? null : cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        new String[] {ContactsContract.CommonDataKinds.Email._ID}, ContactsContract.CommonDataKinds.Email.ADDRESS + " = ? COLLATE NOCASE",
                        new String[] {member.getEmail()}, null);
                Cursor phone = TextUtils.isEmpty(member.phoneNumber) ? null : cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(member.phoneNumber)), new String[] {ContactsContract.PhoneLookup._ID}, null, null, null);
                if ((email != null && email.getCount() > 0) || (phone != null && phone.getCount() > 0)) {
                    matching.add(member);
                }
                if (email != null) email.close();
                if (phone != null) phone.close();
            } catch (SecurityException e) {
                Logger.warn(LOG_TAG, "Contacts can't be read");
                break;
            }
        }
        return matching;
    }

    /**
     * The members of the cached circle, the user (userId) first; empty when the circle isn't
     * cached.
     */
    public static ArrayList<FamilyMember> getCircleMembers(Context context, String circleId, String userId) {
        ArrayList<FamilyMember> members = new ArrayList<FamilyMember>();
        Circle circle = circleId == null ? null : CircleManager.getInstance(context).getCircle(circleId);
        if (circle != null) {
            for (FamilyMember member : circle.getFamilyMembers()) {
                members.add(member.getId().equals(userId) ? 0 : members.size(), member);
            }
        }
        return members;
    }

    /**
     * The first names of the chosen members, "Me" for the signed-in user, joined with commas.
     */
    public static String getSelectedUsersText(Context context, String circleId, ArrayList<FamilyMember> members, String[] selectedIds) {
        List<String> ids = selectedIds == null ? new ArrayList<String>() : Arrays.asList(selectedIds);
        String userId = UserManager.getInstance(context).getUserId();
        List<String> names = new ArrayList<String>();
        for (FamilyMember member : members) {
            if (ids.contains(member.getId())) {
                names.add(member.getId().equals(userId) ? context.getString(R.string.reminder_member_me) : member.getFirstName());
            }
        }
        return TextUtils.join(", ", names);
    }

    public static boolean isNetworkAvailable(Context context) {
        return KeyboardUtils.isNetworkAvailable(context);
    }

    /**
     * Registers the receiver for the actions, each given as a suffix of the app's package name.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, String[] actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions == null ? new String[0] : actions) {
            filter.addAction(context.getPackageName() + action);
        }
        context.registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Logger.warn(LOG_TAG, "Receiver was not registered");
        }
    }

    public static void setComponentEnabled(Context context, Class<?> component, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * A fragment of the named class, or null when it can't be made.
     */
    public static Fragment createFragment(String className) {
        try {
            return (Fragment) Class.forName(className).newInstance();
        } catch (Exception e) {
            Logger.warn(LOG_TAG, "Cannot create fragment " + className);
            return null;
        }
    }

    public static JSONArray toJsonArray(String[] values) throws JSONException {
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        return array;
    }

    /**
     * The strings of a JSON array text such as ["a","b"].
     */
    public static String[] toStringArray(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }

    public static String[] parseUsersToRemind(String json) throws JSONException {
        return toStringArray(json);
    }
}
