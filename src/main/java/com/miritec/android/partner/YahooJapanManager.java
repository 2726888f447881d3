package com.miritec.android.partner;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The link between the user's account and the account at the sign-in partner: whether it is
 * linked, and the partner's credentials from the last partner sign-in (PartnerLoginActivity).
 */
public class YahooJapanManager {
	private static final String PREFS = "partner_account";
	private static final String KEY_LINKED = "linked";
	private static final String KEY_USER_ID = "partner_user_id";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	private static final String KEY_TOKEN_EXPIRY = "token_expiry";

	/**
	 * What the partner gave at sign-in.
	 */
	public static class UserInfoFromPartner {
		public final String partnerUserId;
		public final String accessToken;
		public final String refreshToken;
		public final long tokenExpiry;

		public UserInfoFromPartner(String partnerUserId, String accessToken, String refreshToken, long tokenExpiry) {
			this.partnerUserId = partnerUserId;
			this.accessToken = accessToken;
			this.refreshToken = refreshToken;
			this.tokenExpiry = tokenExpiry;
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * A user whose account is linked to the partner signs in (and confirms who they are) there.
	 */
	public static boolean isPartnerUser(Context context) {
		return isLinked(context);
	}

	public static boolean isLinked(Context context) {
		return prefs(context).getBoolean(KEY_LINKED, false);
	}

	/**
	 * Unlinking also forgets the partner's credentials.
	 */
	public static void setLinked(Context context, boolean linked) {
		SharedPreferences.Editor editor = prefs(context).edit().putBoolean(KEY_LINKED, linked);
		if (!linked) {
			editor.remove(KEY_USER_ID).remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).remove(KEY_TOKEN_EXPIRY);
		}
		editor.apply();
	}

	public static void setUserInfoFromPartner(Context context, UserInfoFromPartner info) {
		prefs(context).edit().putString(KEY_USER_ID, info.partnerUserId).putString(KEY_ACCESS_TOKEN, info.accessToken)
				.putString(KEY_REFRESH_TOKEN, info.refreshToken).putLong(KEY_TOKEN_EXPIRY, info.tokenExpiry).apply();
	}

	/**
	 * Null until the partner sign-in has given credentials.
	 */
	public static UserInfoFromPartner getUserInfoFromPartner(Context context) {
		SharedPreferences prefs = prefs(context);
		String userId = prefs.getString(KEY_USER_ID, null);
		return userId == null ? null : new UserInfoFromPartner(userId, prefs.getString(KEY_ACCESS_TOKEN, null),
				prefs.getString(KEY_REFRESH_TOKEN, null), prefs.getLong(KEY_TOKEN_EXPIRY, 0));
	}
}
