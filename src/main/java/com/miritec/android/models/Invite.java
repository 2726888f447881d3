/*
 * Builds invite and share requests for circle members, posts them to the server through ApiClient,
 * turns the replies into Invite objects, and starts SmsSenderService for any message the server
 * leaves for the client to send. The async entry points check their input and hand a list to
 * ResendInvitesTask or ResendPendingInvitesTask on the background executor. Those tasks call the
 * batch resend, which runs createInviteJson, then the post, then processInvitesResponse, then
 * sendSms. The contact-based methods read each contact's name, emails and phones from
 * ContactsContract by lookup key before posting. Network and parse failures reach callers as
 * ApiException.
 */
package com.miritec.android.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.miritec.android.AppExecutors;
import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.ShareAppData;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.services.SmsSenderService;
import com.miritec.android.services.UpdateService;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.DisplayUtils;
import com.miritec.android.utils.HttpStatusUtils;
import com.miritec.android.utils.KeyboardUtils;
import com.miritec.android.utils.LocaleRegionUtils;
import com.miritec.android.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class represents an FamilyMember that has been invited to the circle or
 * one that is invited using SMS.
 * 
 */
public class Invite {

	/**
	 * Tag for this class's Logger calls; the resend tasks log under the same literal text.
	 */
	private static final String LOG_TAG = "Invite";

	/**
	 * Sent as the invite user id in requests; each constructor sets it and it never changes.
	 */
	public final String mUserId;
	/**
	 * Stays null with the id-only constructor; createInviteJson(Invite) dereferences it, so
	 * invites given to the batch resend must carry a member.
	 */
	public FamilyMember mMember;

	/**
	 * sendSms skips any invite where this is true, so an invite that was never filled from a
	 * server reply starts no SMS.
	 */
	public boolean mSentSms = true; // default to true
	/**
	 * Filled only from a reply's smsData array; when it is null, sendSms sends nothing for this
	 * invite.
	 */
	public List<SmsData> mSmsDataList; // If present, the client needs to send
										// these sms messages.
	private static final String SHARES = "shares";
	private static final String SMS_ONLY = "smsOnly";

	private static final String INVITES = "invites";

	private static final String SENT_SMS = "sentSMS";
	private static final String SMS_DATA = "smsData";

	private static final String NAME = "name";
	private static final String EMAIL = "email";
	private static final String PHONE = "phone";
	private static final String CIRCLE_ID = "circleId";
	private static final String MESSAGE = "message";
	/**
	 * The same key names the invitee in requests and in parsed reply items and SMS entries.
	 */
	private static final String USER_ID = "inviteUserId";
	/**
	 * Every request that sends this key sends "0" when no feature is given.
	 */
	private static final String FEATURE = "feature";
	/**
	 * sendAddMembers sends "1" and sendShareInvites sends "0".
	 */
	private static final String RECOMMENDER = "recommender";

	private static final String COUNTRY_CODE = "countryCode";

	private static final String AGE_GROUP = "ageGroup";
	private static final String AGE_GROUP_ADULT = "adult";
	private static final String AGE_GROUP_CHILD = "child";

	private static final String MEMBER = "member";

	/**
	 * Top-level keys of a share reply; processSharesResponse copies them into ShareAppData.
	 */
	private static final String IS_PREMIUM = "isPremium";
	private static final String TOTAL_SENT = "totalSent";
	private static final String REQUIRED_FOR_PREMIUM = "requiredForPremium";
	private static final String FREE_PREMIUM_EARNED = "freePremiumEarned";

	/**
	 * One message the client must send itself; for shares, mUserId holds the sender's id rather
	 * than the invitee's.
	 */
	public static class SmsData {
		public String mUserId;
		public String mPhone;
		public String mMessage;
	}

	/**
	 * Leaves mMember null; the reply parser sets the member right after calling it.
	 */
	public Invite(String aUserId) {
		mUserId = aUserId;
	}

	/**
	 * member must be non-null because getId is called on it; asyncResendInvite checks for null
	 * before calling this.
	 */
	public Invite(FamilyMember member) {
		mUserId = member.getId();
		mMember = member;
	}

	/**
	 * Builds a minimal member holding only an id, an email and a phone; name and relation keep
	 * their defaults.
	 */
	public Invite(String userId, String email, String phone) {
		mUserId = userId;
		mMember = new FamilyMember();
		mMember.id = userId;
		mMember.loginEmail = email;
		mMember.phoneNumber = phone;
	}

	static public void asyncResendActivePending(final Context context) {
		final CircleManager mgr = CircleManager.getInstance(context);
		asyncResendPending(context, mgr.getActiveCircle());
	}

	/**
	 * Returns without doing anything if there is no application context or no cached circle list.
	 * Each circle is passed to asyncResendPending, which schedules one background task per circle
	 * that has pending members.
	 */
	static public void asyncResendAllPending(final Context context) {
		final Context appContext = KeyboardUtils.getApplicationContext(context);
		if (appContext == null) {
			return;
		}

		final CircleManager mgr = CircleManager.getInstance(appContext);
		Circles circles = mgr.getCircles();
		if (circles == null) {
			return;
		}

		for (Circle c : circles) {
			asyncResendPending(context, c);
		}
	}

	static public void asyncResendInvite(final Context context,
			final String circleId, final Invite invite,
			final ResultReceiver resultReceiver) {
		// Wraps the single invite in an immutable one-element list so it shares the batch path.
		asyncResendInvites(context, circleId, Collections.singletonList(invite),
				resultReceiver);
	}

	static public void asyncResendInvite(final Context context,
			final String circleId, final FamilyMember member,
			final ResultReceiver resultReceiver) {
		// A null member is dropped silently; the receiver gets no result.
		if (member == null) {
			return;
		}

		asyncResendInvite(context, circleId, new Invite(member), resultReceiver);
	}

	/**
	 * With no receiver, a failure is shown as a toast by ResendResultHandler.
	 */
	static public void asyncResendInvites(final Context context,
			final String circleId, final List<Invite> invites) {
		asyncResendInvites(context, circleId, invites, null);
	}

	static public void asyncResendInvites(final Context context,
			final String circleId, final List<Invite> invites,
			final ResultReceiver resultReceiver) {
		final Context appContext = KeyboardUtils.getApplicationContext(context);
		if (appContext == null || TextUtils.isEmpty(circleId)) {
			return;
		}

		if (invites == null || invites.isEmpty()) {
			return;
		}

		// The handler is created with the default Handler constructor on the calling thread, so it
		// binds to that thread's Looper. Error messages posted from the background task are
		// therefore handled on the caller's thread, which must have a Looper.
		final Handler errorHandler = new ResendResultHandler(resultReceiver,
				appContext);

		// The network call runs off the caller's thread; this method returns at once.
		AppExecutors.getBackgroundExecutor().execute(
				new ResendInvitesTask(appContext, circleId, invites,
						resultReceiver, errorHandler));
	}

	/**
	 * Builds one Invite per pending member of the circle and schedules a single batch resend. No
	 * receiver or error handler is attached, so failures are only logged.
	 */
	static public void asyncResendPending(final Context context,
			final Circle circle) {
		List<FamilyMember> pendings = DisplayUtils.getPendingMembers(context,
				circle.getId());
		if (pendings.isEmpty()) {
			return;
		}

		List<Invite> invites = new ArrayList<Invite>(pendings.size());
		for (FamilyMember m : pendings) {
			invites.add(new Invite(m));
		}

		AppExecutors.getBackgroundExecutor().execute(
				new ResendPendingInvitesTask(context, circle, invites));
	}

	static private JSONObject createInviteJson(final Invite invite)
			throws JSONException {
		// Example: a parsed number with country code 44 and national number 2079460000 gives
		// countryCode 44 and sphone "2079460000". With no phone, it passes -1 and null, and the
		// phone key is left out.
		PhoneNumber phone = invite.mMember.getPhoneNumber();
		String inviteUserId = invite.mUserId;
		String name = invite.mMember.getFullName();
		String email = invite.mMember.getEmail();
		int countryCode = phone == null ? -1 : phone.getCountryCode();
		String sphone = phone == null ? null : Long.toString(phone.getNationalNumber());
		// A member without a relation gets no age group key.
		FamilyMember.AgeGroup ageGroup = invite.mMember.relation == null ? null
				: invite.mMember.relation.ageGroup;

		return createInviteJson(inviteUserId, name, email, countryCode, sphone,
				ageGroup);
	}

	/**
	 * Email and phone are added only when non-empty, and the country code only when
	 * LocaleRegionUtils accepts it. The country code goes in as a number here. Id and name are
	 * always put, but org.json drops a key whose value is null.
	 */
	static private JSONObject createInviteJson(final String inviteUserId,
			final String name, final String email, final int countryCode,
			final String number, final FamilyMember.AgeGroup ageGroup)
			throws JSONException {
		JSONObject invite = new JSONObject();

		invite.put(USER_ID, inviteUserId);

		if (!TextUtils.isEmpty(email)) {
			invite.put(EMAIL, email);
		}

		if (LocaleRegionUtils.isValidCountryCode(countryCode)) {
			invite.put(COUNTRY_CODE, countryCode);
		}

		if (!TextUtils.isEmpty(number)) {
			invite.put(PHONE, number);
		}

		invite.put(NAME, name);

		if (ageGroup == null) {
			return invite;
		}

		// Any age group other than ADULT or CHILD adds no key.
		switch (ageGroup) {
		case ADULT:
			invite.put(AGE_GROUP, AGE_GROUP_ADULT);
			break;
		case CHILD:
			invite.put(AGE_GROUP, AGE_GROUP_CHILD);
			break;
		}

		return invite;
	}

	/**
	 * Re-sends the sms for the invite.
	 */
	public static void forceSms(Context cxt, String type, String circleId,
			String inviteUserId, String name, int countryCode)
			throws ApiException {
		// The type chooses the endpoint. "shares" posts a shares array to the share endpoint, and
		// any other value posts an invites array with the invitee id to the circle invites
		// endpoint. Both send smsOnly=1 and wrap the phone and country code in one-element arrays,
		// with the country code as a string; for example 1 becomes ["1"]. The name argument is
		// what is sent as the phone value.
		Map<String, String> parameters = new HashMap<String, String>();
		ApiResponse response;
		// type must not be null, since equals is called on it.
		if (type.equals(SHARES)) {
			try {
				JSONObject shares = new JSONObject().put(PHONE,
						new JSONArray().put(name)).put(COUNTRY_CODE,
						new JSONArray().put(countryCode + ""));
				parameters.put(SHARES, new JSONArray().put(shares).toString());
				parameters.put(SMS_ONLY, "1");

				response = ApiClient.post(cxt,
						"https://api.service.example/v3/share", parameters);
			} catch (IOException e) {
				throw new ApiException(cxt, e);
			} catch (JSONException e) {
				throw new ApiException(cxt, e);
			}
		} else {
			try {
				JSONObject invite = new JSONObject()
						.put(USER_ID, inviteUserId)
						.put(PHONE, new JSONArray().put(name))
						.put(COUNTRY_CODE,
								new JSONArray().put(countryCode + ""));

				parameters.put(INVITES, new JSONArray().put(invite).toString());
				parameters.put(SMS_ONLY, "1");
				response = ApiClient.post(cxt, String.format(
						"https://api.service.example/v3/circles/%1$s/invites",
						circleId), parameters);
			} catch (IOException e) {
				throw new ApiException(cxt, e);
			} catch (JSONException e) {
				throw new ApiException(cxt, e);
			}
		}

		// Only the status is checked; the reply body is not parsed and no SMS is started from
		// here.
		if (!HttpStatusUtils.isSuccess(response.statusCode)) {
			throw new ApiException(response.statusCode, response.message);
		}
	}

	/**
	 * Throws JSONException if the reply has no invites array. Each item becomes an Invite with its
	 * id, a member parsed from the nested member value, and optional SMS data.
	 */
	private static List<Invite> processInvitesResponse(JSONObject results)
			throws JSONException {
		JSONArray jsonArray = results.getJSONArray(INVITES);
		List<Invite> invites = new ArrayList<Invite>(jsonArray.length());

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.getJSONObject(i);
			Invite invite = new Invite(json.getString(USER_ID));
			invite.mMember = FamilyMember.fromJson(json.getString(MEMBER));
			// A missing sentSMS counts as 1, so it is read as already sent. A value of 0 gives
			// false, and sendSms then sends the listed messages.
			invite.mSentSms = json.optInt(SENT_SMS, 1) > 0;
			JSONArray smsArray = json.optJSONArray(SMS_DATA);

			if (smsArray != null) {
				List<SmsData> smsDataList = new ArrayList<SmsData>(
						smsArray.length());
				for (int j = 0; j < smsArray.length(); j++) {
					JSONObject smsData = smsArray.getJSONObject(j);
					SmsData item = new SmsData();
					// optString yields an empty string for a missing key.
					item.mUserId = smsData.optString(USER_ID);
					item.mPhone = smsData.optString(PHONE);
					item.mMessage = smsData.optString(MESSAGE);
					smsDataList.add(item);
				}

				invite.mSmsDataList = smsDataList;
			}

			invites.add(invite);
		}

		return invites;
	}

	/**
	 * Each share item becomes an Invite keyed by the sender's id, not by the person invited.
	 * Unlike invites, sentSMS is read as a boolean that defaults to false, so an item that has
	 * smsData but no flag makes the client send the SMS.
	 */
	private static ShareAppData processSharesResponse(JSONObject results,
			String senderUserId) throws JSONException {
		JSONArray jsonArray = results.getJSONArray(SHARES);
		List<Invite> invites = new ArrayList<Invite>(jsonArray.length());

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.getJSONObject(i);
			Invite invite = new Invite(senderUserId);
			invite.mSentSms = json.optBoolean(SENT_SMS);
			JSONArray smsArray = json.optJSONArray(SMS_DATA);
			if (smsArray != null) {
				invite.mSmsDataList = new ArrayList<SmsData>(smsArray.length());
				for (int j = 0; j < smsArray.length(); j++) {
					JSONObject smsData = smsArray.getJSONObject(j);
					SmsData dataItem = new SmsData();
					dataItem.mUserId = senderUserId;
					dataItem.mPhone = smsData.optString(PHONE);
					dataItem.mMessage = smsData.optString(MESSAGE);

					invite.mSmsDataList.add(dataItem);
				}
			}

			invites.add(invite);
		}

		ShareAppData shareAppData = new ShareAppData();
		shareAppData.aShares = invites;
		// Counters default to 0 and isPremium to false when absent.
		shareAppData.aTotalSent = results.optInt(TOTAL_SENT);
		shareAppData.aRequiredForPremium = results
				.optInt(REQUIRED_FOR_PREMIUM);
		shareAppData.aIsPremium = results.optBoolean(IS_PREMIUM);
		shareAppData.aFreePremiumEarned = results
				.optInt(FREE_PREMIUM_EARNED);

		return shareAppData;

	}

	/**
	 * Resends one invite built from explicit fields, without an age group. On success it starts
	 * any SMS the reply requests. Connection and parse errors are wrapped in ApiException with the
	 * context.
	 */
	public static void resend(final Context context, final String circleId,
			final String inviteUserId, final String name, final String email,
			final int countryCode, final String number, final String feature)
			throws ApiException {
		try {
			JSONObject invite = createInviteJson(inviteUserId, name, email,
					countryCode, number, null);

			Map<String, String> parameters = new HashMap<String, String>();

			if (!TextUtils.isEmpty(feature)) {
				parameters.put(FEATURE, feature);
			} else {
				parameters.put(FEATURE, "0");
			}

			parameters.put(INVITES, new JSONArray().put(invite).toString());

			ApiResponse response = ApiClient.post(context, String.format(
					"https://api.service.example/v3/circles/%1$s/invites",
					circleId), parameters);

			if (HttpStatusUtils.isSuccess(response.statusCode)) {
				sendSms(context, INVITES,
						processInvitesResponse(response.json));

				return;
			}

			throw new ApiException(response.statusCode, response.message);
		} catch (IOException e) {
			throw new ApiException(context, e);
		} catch (JSONException e) {
			throw new ApiException(context, e);
		}
	}

	/**
	 * Batch resend used by both resend tasks: all invites go in one POST with no feature
	 * parameter. Each invite must have a member. The async callers filter out empty lists before
	 * this runs.
	 */
	public static void resend(final Context context, final String circleId,
			final List<Invite> invites) throws ApiException {
		try {
			JSONArray jsonInvites = new JSONArray();
			for (Invite invite : invites) {
				jsonInvites.put(createInviteJson(invite));
			}

			Map<String, String> parameters = new HashMap<String, String>();

			parameters.put(INVITES, jsonInvites.toString());

			ApiResponse response = ApiClient.post(context, String.format(
					"https://api.service.example/v3/circles/%1$s/invites",
					circleId), parameters);

			if (HttpStatusUtils.isSuccess(response.statusCode)) {
				sendSms(context, INVITES,
						processInvitesResponse(response.json));

				return;
			}

			throw new ApiException(response.statusCode, response.message);
		} catch (IOException e) {
			throw new ApiException(context, e);
		} catch (JSONException e) {
			throw new ApiException(context, e);
		}
	}

	/**
	 * Adds one new member from explicit fields; unlike createInviteJson, it sends the country code
	 * as a string. It returns the first invite parsed from the reply. Connection and parse errors
	 * are logged, then replaced by the generic localized communication error text.
	 */
	public static Invite sendAddMember(final Context context,
			final String circleId, final String name, final String email,
			final int countryCode, final String number, final String feature)
			throws ApiException {
		try {
			JSONObject invite = new JSONObject();
			invite.put(NAME, name);

			if (!TextUtils.isEmpty(email)) {
				invite.put(EMAIL, email);
			}

			if (LocaleRegionUtils.isValidCountryCode(countryCode)) {
				invite.put(COUNTRY_CODE, countryCode + "");
			}

			if (!TextUtils.isEmpty(number)) {
				invite.put(PHONE, number);
			}

			Map<String, String> parameters = new HashMap<String, String>();

			if (!TextUtils.isEmpty(feature)) {
				parameters.put(FEATURE, feature);
			} else {
				parameters.put(FEATURE, "0");
			}

			parameters.put(INVITES, new JSONArray().put(invite).toString());

			ApiResponse response = ApiClient.post(context, String.format(
					"https://api.service.example/v3/circles/%1$s/invites",
					circleId), parameters);

			if (HttpStatusUtils.isSuccess(response.statusCode)) {
				List<Invite> invites = processInvitesResponse(response.json);
				sendSms(context, INVITES, invites);

				return invites.get(0);
			}

			throw new ApiException(response.statusCode, response.message);
		} catch (IOException e) {
			Logger.log(LOG_TAG, "Could not connect", e);
			throw new ApiException(context
					.getString(R.string.general_communication_error));
		} catch (JSONException e) {
			Logger.log(LOG_TAG, "Unexpected result", e);
			throw new ApiException(context
					.getString(R.string.general_communication_error));
		}
	}

	/**
	 * For each lookup key, it reads the display name, all emails and all phones, and builds one
	 * invite object plus a local FamilyMember. It then posts them all in one request with
	 * recommender=1. On success it starts any requested SMS, adds the local members to the cached
	 * circle, and pushes the circle update.
	 */
	public static List<Invite> sendAddMembers(final Context context,
			final String circleId, final String[] contacts,
			final Map<String, FamilyMember.AgeGroup> ageGroupMap)
			throws ApiException {
		JSONArray jsonArray = new JSONArray();

		// Empty or null input returns an empty list before any content query or request.
		if (contacts == null || contacts.length == 0) {
			return new ArrayList<Invite>(0);
		}

		// add members
		List<FamilyMember> members = new ArrayList<FamilyMember>();
		for (String lookupKey : contacts) {
			JSONObject invite = new JSONObject();
			FamilyMember member = new FamilyMember();
			member.features.pendingInvite = true;

			// get name
			Uri lookupUri = Uri.withAppendedPath(
					ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
			Cursor cursor = context.getContentResolver().query(lookupUri,
					new String[] { Contacts.DISPLAY_NAME }, null, null, null);
			try {
				// A contact with no display-name row is skipped: it is neither sent nor added
				// locally. The continue still runs the finally block, so the cursor is closed.
				if (!cursor.moveToNext()) {
					continue;
				}

				String name = cursor.getString(0);
				member.firstName = name;
				try {
					invite.put(NAME, name);
				} catch (JSONException e) {
					Logger.log(LOG_TAG, "Could not set name", e);
					continue;
				}
			} finally {
				cursor.close();
			}

			// get emails
			JSONArray emailsJsonArray = new JSONArray();
			cursor = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[] { Email.ADDRESS },
					Email.MIMETYPE + " = ? AND " + Email.LOOKUP_KEY + " = ?",
					new String[] { Email.CONTENT_ITEM_TYPE, lookupKey }, null);
			try {
				String email;
				while (cursor.moveToNext()) {
					try {
						email = cursor.getString(0);
						// Putting at the current length appends to the array.
						emailsJsonArray.put(emailsJsonArray.length(), email);
					} catch (JSONException e) {
						Logger.log(LOG_TAG, "Cannot add email", e);
					}
				}

				if (emailsJsonArray.length() > 0) {
					try {
						invite.put(EMAIL, emailsJsonArray);
						member.loginEmail = emailsJsonArray.getString(0);
					} catch (JSONException e) {
						Logger.log(LOG_TAG, "Cannot add email", e);
					}
				}
			} finally {
				cursor.close();
			}

			// get phones
			cursor = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[] { Phone.NUMBER },
					Phone.MIMETYPE + " = ? AND " + Phone.LOOKUP_KEY + " = ?",
					new String[] { Phone.CONTENT_ITEM_TYPE, lookupKey }, null);
			// phones and ccs are filled in step, so entries at the same index belong together. If
			// parsing yields country code 44 and national number 2079460000, they get "2079460000"
			// and "44". Empty or unparseable numbers are dropped silently.
			try {
				JSONArray phones = new JSONArray();
				JSONArray ccs = new JSONArray();
				while (cursor.moveToNext()) {
					String number = cursor.getString(0);

					if (TextUtils.isEmpty(number)) {
						continue;
					}

					PhoneNumber pn = LocaleRegionUtils.parsePhoneNumber(context, number);

					if (pn != null && pn.hasCountryCode() && pn.hasNationalNumber()) {
						phones.put(pn.getNationalNumber() + "");
						ccs.put(pn.getCountryCode() + "");
						// Only the first valid number is formatted into the local member.
						if (TextUtils.isEmpty(member.phoneNumber)) {
							member.phoneNumber = LocaleRegionUtils
									.formatPhoneNumber(pn);
						}
					}
				}

				if (phones.length() > 0) {
					try {
						invite.put(PHONE, phones);
						invite.put(COUNTRY_CODE, ccs);
					} catch (JSONException e) {
						Logger.log(LOG_TAG, "Cannot add phone", e);
					}
				}
			} finally {
				cursor.close();
			}

			// The age group is set only when the map has the key and holds ADULT or CHILD.
			if (ageGroupMap != null && ageGroupMap.containsKey(lookupKey)) {
				FamilyMember.AgeGroup ageGroup = ageGroupMap.get(lookupKey);
				try {
					if (ageGroup == FamilyMember.AgeGroup.ADULT) {
						invite.put(AGE_GROUP, AGE_GROUP_ADULT);
					} else if (ageGroup == FamilyMember.AgeGroup.CHILD) {
						invite.put(AGE_GROUP, AGE_GROUP_CHILD);
					}
				} catch (JSONException e) {
					Logger.log(LOG_TAG, "Count not set age group.", e);
				}
			}

			try {
				// If this append fails, it is only logged; the member is still added to the local
				// list.
				jsonArray.put(jsonArray.length(), invite);
			} catch (JSONException e) {
				Logger.log(LOG_TAG, "Could not add person to array", e);
			}

			members.add(member);
		}

		try {

			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put(INVITES, jsonArray.toString());
			parameters.put(RECOMMENDER, "1");

			ApiResponse response = ApiClient.post(context, String.format(
					"https://api.service.example/v3/circles/%1$s/invites",
					circleId), parameters);

			if (HttpStatusUtils.isSuccess(response.statusCode)) {
				List<Invite> invites = processInvitesResponse(response.json);
				sendSms(context, INVITES, invites);

				// The local members are added only when the circle is cached. They are added in
				// contact order and are not matched with the returned invites.
				Circle circle = CircleManager.getInstance(context).getCircle(
						circleId);
				if (circle != null) {
					for (FamilyMember member : members) {
						circle.addFamilyMember(member);
					}
					UpdateService.updateCircle(context, circle);
				}
				return invites;
			}

			throw new ApiException(response.statusCode, response.message);
		} catch (IOException e) {
			Logger.log(LOG_TAG, "Could not send members", e);
			throw new ApiException(context, e);
		} catch (JSONException e) {
			Logger.log(LOG_TAG, "Could not parse response", e);
			throw new ApiException(context, e);
		}
	}

	/**
	 * Reads contacts the same way as sendAddMembers but without age groups or local circle
	 * changes. It posts to the share endpoint with recommender=0 and the circle id. If every
	 * contact is skipped, an empty shares array is still posted.
	 */
	public static ShareAppData sendShareInvites(Context context,
                                                String senderUserId, String circleId, String[] contacts)
			throws ApiException {
		ShareAppData shareAppData = new ShareAppData();
		JSONArray jsonArray = new JSONArray();

		if (contacts == null || contacts.length == 0) {
			// Empty input returns a ShareAppData with default field values and makes no request.
			return shareAppData;
		}

		for (String lookupKey : contacts) {
			JSONObject invite = new JSONObject();
			FamilyMember member = new FamilyMember();
			member.features.pendingInvite = true;

			// get name
			Uri lookupUri = Uri.withAppendedPath(
					ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
			Cursor cursor = context.getContentResolver().query(lookupUri,
					new String[] { Contacts.DISPLAY_NAME }, null, null, null);
			try {
				if (!cursor.moveToNext()) {
					continue;
				}

				String name = cursor.getString(0);
				try {
					invite.put(NAME, name);
				} catch (JSONException e) {
					Logger.log(LOG_TAG, "Could not set name", e);
					continue;
				}
			} finally {
				cursor.close();
			}

			// get emails
			JSONArray emailsJsonArray = new JSONArray();
			cursor = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[] { Email.ADDRESS },
					Email.MIMETYPE + " = ? AND " + Email.LOOKUP_KEY + " = ?",
					new String[] { Email.CONTENT_ITEM_TYPE, lookupKey }, null);
			try {
				String email;
				while (cursor.moveToNext()) {
					try {
						email = cursor.getString(0);
						emailsJsonArray.put(emailsJsonArray.length(), email);
					} catch (JSONException e) {
						Logger.log(LOG_TAG, "Cannot add email", e);
					}
				}

				if (emailsJsonArray.length() > 0) {
					try {
						invite.put(EMAIL, emailsJsonArray);
						member.loginEmail = emailsJsonArray.getString(0);
					} catch (JSONException e) {
						Logger.log(LOG_TAG, "Cannot add email", e);
					}
				}
			} finally {
				cursor.close();
			}

			// get phones
			cursor = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[] { Phone.NUMBER },
					Phone.MIMETYPE + " = ? AND " + Phone.LOOKUP_KEY + " = ?",
					new String[] { Phone.CONTENT_ITEM_TYPE, lookupKey }, null);
			try {
				JSONArray phones = new JSONArray();
				JSONArray ccs = new JSONArray();
				while (cursor.moveToNext()) {
					String number = cursor.getString(0);

					if (TextUtils.isEmpty(number)) {
						continue;
					}

					PhoneNumber pn = LocaleRegionUtils.parsePhoneNumber(context, number);

					if (pn != null && pn.hasCountryCode() && pn.hasNationalNumber()) {
						phones.put(pn.getNationalNumber() + "");
						ccs.put(pn.getCountryCode() + "");
					}
				}

				if (phones.length() > 0) {
					try {
						invite.put(PHONE, phones);
						invite.put(COUNTRY_CODE, ccs);
					} catch (JSONException e) {
						Logger.log(LOG_TAG, "Cannot add phone", e);
					}
				}
			} finally {
				cursor.close();
			}

			try {
				jsonArray.put(jsonArray.length(), invite);
			} catch (JSONException e) {
				Logger.log(LOG_TAG, "Could not add person to array", e);
			}

		}

		try {

			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put(SHARES, jsonArray.toString());
			parameters.put(RECOMMENDER, "0");
			parameters.put(CIRCLE_ID, circleId);

			ApiResponse response = ApiClient.post(context,
					"https://api.service.example/v3/share", parameters);

			if (HttpStatusUtils.isSuccess(response.statusCode)) {
				// Logs the whole reply body.
				Logger.log(LOG_TAG,
						"Positive response: " + response.json.toString());
				// Replaces the empty default with the parsed reply before SMS are started.
				shareAppData = processSharesResponse(response.json, senderUserId);
				sendSms(context, SHARES, shareAppData.aShares);
			} else {
				throw new ApiException(response.statusCode, response.message);
			}

		} catch (IOException e) {
			Logger.log(LOG_TAG, "Could not send invites", e);
			throw new ApiException(context, e);
		} catch (JSONException e) {
			Logger.log(LOG_TAG, "Could not parse response", e);
			throw new ApiException(context, e);
		}

		return shareAppData;
	}

	/**
	 * For each invite not marked as sent and having SMS data, it starts one SmsSenderService send
	 * per message on the application context. It passes dataType through and 0 as the last
	 * argument. A null list or a missing application context sends nothing.
	 */
	private static void sendSms(final Context context, final String dataType,
                                final List<Invite> invites) {
		final Context appContext = KeyboardUtils.getApplicationContext(context);
		if (appContext == null || invites == null) {
			return;
		}

		for (Invite invite : invites) {
			if (invite.mSentSms || invite.mSmsDataList == null) {
				continue;
			}

			for (SmsData smsData : invite.mSmsDataList) {
				Logger.log(LOG_TAG, "Sending sms to: " + smsData.mPhone);
				SmsSenderService.startSendSms(appContext, dataType,
						smsData.mUserId, smsData.mPhone, smsData.mMessage, 0);
			}
		}
	}

}
