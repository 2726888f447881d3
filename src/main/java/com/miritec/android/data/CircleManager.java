/*
 * Holds the circle list and the active circle id in memory and mirrors them in one preferences
 * file. loadCircles fills the fields from that file at construction, and addCircle, removeCircle,
 * switchToCircle and release write them back through save(). Reads of the active circle fall back
 * to the default circle when the chosen id is unknown, and several same-result getters route to
 * getActiveCircle or getMe. The fetch-failure flag lives only in memory. The last update time
 * reaches storage only with the next save(). clear() wipes both memory and the file.
 */
package com.miritec.android.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.reminders.SyncService;
import com.miritec.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's circles on this device and which of them is active. UpdateService feeds it what the
 * server sends; it keeps them in the app's preferences so they outlive the process.
 */
public class CircleManager {
    private static final String LOG_TAG = "CircleManager";
    private static final String PREFS = "com.miritec.android.Circles";
    private static final String KEY_CIRCLES = "circles_json";
    private static final String KEY_ACTIVE_CIRCLE = "active_circle_id";
    private static final String KEY_LAST_UPDATE = "last_update";
    /** Places a circle without premium may hold. */
    private static final int FREE_PLACES = 2;

    private static CircleManager sInstance;

    private final Context mContext;
    /**
     * mCircles stays null until something is loaded or added, while an empty Circles object means
     * a list that was received with no circles in it.
     */
    private Circles mCircles;
    private String mActiveCircleId;
    /**
     * onCircleReceived and onFetchSucceeded change this time in memory only; release() or any
     * other save() persists it.
     */
    private long mLastUpdateTime;
    private boolean mUpdateFailed;

    /**
     * What the active circle's subscription allows.
     */
    public class CircleFeatures {
        public boolean canAddPlace() {
            Circle circle = getActiveCircle();
            // A premium circle can always add a place. A free circle can add one only below
            // FREE_PLACES: with 1 place it can, with 2 it cannot. With no active circle the answer
            // is false.
            return circle != null && (circle.isPremium() || circle.getPlaces().size() < FREE_PLACES);
        }
    }

    private CircleManager(Context context) {
        mContext = context.getApplicationContext();
        // The first getInstance call reads and parses storage on the calling thread.
        loadCircles();
    }

    public static synchronized CircleManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CircleManager(context);
        }
        return sInstance;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads the kept circles again.
     */
    public synchronized void loadCircles() {
        SharedPreferences prefs = prefs();
        mActiveCircleId = prefs.getString(KEY_ACTIVE_CIRCLE, null);
        mLastUpdateTime = prefs.getLong(KEY_LAST_UPDATE, 0);
        String json = prefs.getString(KEY_CIRCLES, null);
        // Resetting before parsing means a missing key leaves null. A bad array also leaves null.
        // A bad entry partway through keeps the circles parsed before it, and entries that
        // fromJson returns as null are skipped.
        mCircles = null;
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                mCircles = new Circles();
                for (int i = 0; i < array.length(); i++) {
                    Circle circle = Circle.fromJson(array.getJSONObject(i));
                    if (circle != null) {
                        mCircles.addOrUpdate(circle);
                    }
                }
            } catch (JSONException e) {
                Logger.error(LOG_TAG, "Cannot read kept circles", e);
            }
        }
    }

    /**
     * Every caller holds the instance lock. A circle that fails to serialize is left out of the
     * stored array while the rest are kept, so it is gone after the next loadCircles.
     */
    private void save() {
        SharedPreferences.Editor editor = prefs().edit();
        if (mCircles == null) {
            editor.remove(KEY_CIRCLES);
        } else {
            JSONArray array = new JSONArray();
            for (Circle circle : mCircles) {
                try {
                    array.put(new JSONObject(ApiClient.getInstance().toJson(circle)));
                } catch (JSONException e) {
                    Logger.error(LOG_TAG, "Cannot keep circle " + circle.getId(), e);
                }
            }
            editor.putString(KEY_CIRCLES, array.toString());
        }
        // The active id and the last update time are written in the same edit on every save, even
        // when only the list changed.
        editor.putString(KEY_ACTIVE_CIRCLE, mActiveCircleId).putLong(KEY_LAST_UPDATE, mLastUpdateTime).apply();
    }

    /**
     * Null until circles have been received.
     */
    public synchronized Circles getCircles() {
        return mCircles;
    }

    public synchronized boolean hasCircles() {
        return mCircles != null && mCircles.size() > 0;
    }

    /**
     * A received but empty list counts as no cached data.
     */
    public boolean hasCachedData() {
        return hasCircles();
    }

    public synchronized void addCircle(Circle circle) {
        if (mCircles == null) {
            // The first added circle creates the list, so getCircles stops returning null from
            // here on.
            mCircles = new Circles();
        }
        mCircles.addOrUpdate(circle);
        save();
    }

    public void updateCircle(Circle circle) {
        addCircle(circle);
    }

    /**
     * True when the circle was there.
     */
    public synchronized boolean removeCircle(String circleId) {
        // An unknown id or no list changes nothing and writes nothing.
        if (mCircles == null || mCircles.get(circleId) == null) {
            return false;
        }
        mCircles.remove(circleId);
        // Dropping the active id makes getActiveCircle fall back to the default circle.
        if (circleId.equals(mActiveCircleId)) {
            mActiveCircleId = null;
        }
        save();
        return true;
    }

    /**
     * The chosen circle, else the first one; null with none.
     */
    public synchronized Circle getActiveCircle() {
        if (mCircles == null) {
            return null;
        }
        // For example, a stored id whose circle was removed looks up to null, so the default
        // circle is returned instead.
        Circle circle = mActiveCircleId == null ? null : mCircles.get(mActiveCircleId);
        return circle != null ? circle : mCircles.getDefaultCircle();
    }

    public String getActiveCircleId() {
        Circle circle = getActiveCircle();
        return circle == null ? null : circle.getId();
    }

    public String getCircleId() {
        return getActiveCircleId();
    }

    public String getCurrentCircleId() {
        return getActiveCircleId();
    }

    public Circle getCircle() {
        return getActiveCircle();
    }

    public synchronized Circle getCircle(String circleId) {
        return mCircles == null || circleId == null ? null : mCircles.get(circleId);
    }

    public Circle getCircleById(String circleId) {
        return getCircle(circleId);
    }

    /**
     * Makes the circle the active one, tells the app and has its reminders pulled.
     */
    public void switchToCircle(String circleId) {
        // The id is not checked against the list, so an unknown id is stored and reads fall back
        // to the default circle. Only the change and the save are under the lock; the broadcast
        // and the service start run after it is released.
        synchronized (this) {
            mActiveCircleId = circleId;
            save();
        }
        // The broadcast is limited to this app's package, and the same action and circle-id extra
        // are copied into the intent that starts SyncService.
        Intent intent = new Intent(mContext.getPackageName() + ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        mContext.sendBroadcast(intent);
        mContext.startService(new Intent(intent).setClass(mContext, SyncService.class));
    }

    /**
     * The member in the active circle.
     */
    public FamilyMember getFamilyMember(String memberId) {
        Circle circle = getActiveCircle();
        return circle == null ? null : circle.getFamilyMember(memberId);
    }

    /**
     * The member in the given circle; null when either is not there.
     */
    public FamilyMember getMember(String circleId, String memberId) {
        Circle circle = getCircle(circleId);
        return circle == null ? null : circle.getFamilyMember(memberId);
    }

    /**
     * The member in the active circle, else in any circle.
     */
    public synchronized FamilyMember findMember(String memberId) {
        FamilyMember member = getFamilyMember(memberId);
        // Circles are searched in iteration order after the active one, and the first match wins.
        // The active circle is searched again in this loop.
        if (member == null && mCircles != null) {
            for (Circle circle : mCircles) {
                member = circle.getFamilyMember(memberId);
                if (member != null) {
                    break;
                }
            }
        }
        return member;
    }

    public FamilyMember getMemberById(String memberId) {
        return findMember(memberId);
    }

    /**
     * The signed-in user as a member of the circles.
     */
    public FamilyMember getMe() {
        String userId = UserManager.getInstance(mContext).getUserId();
        // With no stored user id this returns null without searching any circle.
        return TextUtils.isEmpty(userId) ? null : findMember(userId);
    }

    public FamilyMember getCurrentMember() {
        return getMe();
    }

    public FamilyMember getCurrentUser() {
        return getMe();
    }

    public FamilyMember getSelfMember() {
        return getMe();
    }

    public CircleFeatures getFeatures() {
        return new CircleFeatures();
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(UserManager.getInstance(mContext).getAccessToken());
    }

    /**
     * Signed in and still waiting for the first circles.
     */
    public boolean isUpdating() {
        // This is also true when the list exists but is empty, because hasCircles treats that like
        // no list.
        return isLoggedIn() && !hasCircles();
    }

    public synchronized long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public synchronized boolean hasUpdateFailed() {
        return mUpdateFailed;
    }

    /**
     * This leaves the failure flag as it was, unlike onFetchSucceeded.
     */
    public synchronized void onCircleReceived() {
        mLastUpdateTime = System.currentTimeMillis();
    }

    public synchronized void onFetchSucceeded() {
        mUpdateFailed = false;
        mLastUpdateTime = System.currentTimeMillis();
    }

    /**
     * The last update time is kept, so it still tells when data last arrived.
     */
    public synchronized void onFetchFailed() {
        mUpdateFailed = true;
    }

    /**
     * Writes what is held to storage.
     */
    public synchronized void release() {
        save();
    }

    /**
     * Forgets all circles, as on signing out.
     */
    public synchronized void clear() {
        // The memory fields are reset directly and the whole preferences file is cleared, so no
        // save() is needed afterwards.
        mCircles = null;
        mActiveCircleId = null;
        mLastUpdateTime = 0;
        mUpdateFailed = false;
        prefs().edit().clear().apply();
    }
}
