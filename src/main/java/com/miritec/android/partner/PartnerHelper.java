/*
 * Keeps preferences as the only shared state: each getInstance call builds a new helper that
 * decodes the stored branding JSON with the app's Gson. refresh fetches on the app executor; a 200
 * stores the body's cobranding object, a 404 stores null for a user without a partner, and any
 * other status or exception leaves the stored value untouched.
 */
package com.miritec.android.partner;

import android.content.Context;
import android.content.SharedPreferences;

import com.miritec.android.AppExecutors;
import com.miritec.android.models.gson.CobrandingResources;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.Logger;

/**
 * The partner branding of the signed-in user, from the partner endpoint: kept in preferences.
 * A user without a partner has none and sees the default brand.
 */
public class PartnerHelper {
	private static final String LOG_TAG = "PartnerHelper";
	private static final String PREFS = "partner";
	private static final String KEY_COBRANDING = "cobranding";
	private final Context mContext;
	private CobrandingResources mCobranding;

	private PartnerHelper(Context context) {
		mContext = context.getApplicationContext();
		String json = prefs().getString(KEY_COBRANDING, null);
		// No stored value gives null, which isDefaultBrand reads as the default brand.
		mCobranding = json == null ? null : ApiClient.getInstance().fromJson(json, CobrandingResources.class);
	}

	public static PartnerHelper getInstance(Context context) {
		return new PartnerHelper(context);
	}

	public CobrandingResources getCobrandingResources() {
		return mCobranding;
	}

	public static boolean isDefaultBrand(Context context) {
		return getInstance(context).getCobrandingResources() == null;
	}

	/**
	 * Fetches the branding unless it has been fetched before.
	 */
	public static void init(Context context) {
		// Only a missing key starts a fetch; once a branding is stored, only refresh fetches it
		// again.
		if (!getInstance(context).prefs().contains(KEY_COBRANDING)) {
			refresh(context);
		}
	}

	/**
	 * Fetches the branding again, off the main thread.
	 */
	public static void refresh(Context context) {
		final PartnerHelper helper = getInstance(context);
		AppExecutors.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				helper.fetch();
			}
		});
	}

	private void fetch() {
		try {
			ApiResponse response = ApiClient.get(mContext, CobrandingResources.PARTNER_BASE_URL);
			String json = null;
			if (response.statusCode == 200 && response.json != null) {
				// getJSONObject throws when the cobranding key is absent, which lands in the catch
				// and stores nothing.
				json = response.json.getJSONObject(CobrandingResources.JSON_TAG_COBRANDING).toString();
			} else if (response.statusCode != 404) {
				return;
			}
			// This updates only the fetching helper's copy; other helpers see the new branding
			// when built again from preferences.
			mCobranding = json == null ? null : ApiClient.getInstance().fromJson(json, CobrandingResources.class);
			prefs().edit().putString(KEY_COBRANDING, json).apply();
		} catch (Exception e) {
			Logger.warn(LOG_TAG, "Partner branding not fetched: " + e);
		}
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
