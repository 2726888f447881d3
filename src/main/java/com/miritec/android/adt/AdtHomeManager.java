package com.miritec.android.adt;

import android.content.Context;
import android.content.SharedPreferences;

import com.miritec.android.models.gson.Features;

/**
 * My Home, the home security service of the partner ADT: offered to a circle when the server
 * turns its feature on; activated once the user took it up in AdtHomeUpsell.
 */
public class AdtHomeManager {
    public static final String FEATURE_ID_MY_HOME = "adt_my_home";
    private static final String PREFS = "com.miritec.android.adt";
    private static final String KEY_ACTIVATED = "activated";
    private static AdtHomeManager sInstance;

    private final Context mContext;

    private AdtHomeManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AdtHomeManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdtHomeManager(context);
        }
        return sInstance;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isEnabled() {
        return Features.getInstance(mContext).isEnabledForActiveCircle(FEATURE_ID_MY_HOME);
    }

    public boolean isActivated() {
        return prefs().getBoolean(KEY_ACTIVATED, false);
    }

    public void setActivated(boolean activated) {
        prefs().edit().putBoolean(KEY_ACTIVATED, activated).apply();
    }
}
