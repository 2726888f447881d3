package com.miritec.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.Locale;

/**
 * The user's region and phone numbers read in it.
 */
public class LocaleRegionUtils {
    private static final String LOG_TAG = "LocaleRegionUtils";

    /**
     * The two-letter region of the network, else of the SIM, else of the device locale.
     */
    public static String getRegionCode(Context context) {
        String region = null;
        TelephonyManager tm = context == null ? null
                : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            region = tm.getNetworkCountryIso();
            if (TextUtils.isEmpty(region)) {
                region = tm.getSimCountryIso();
            }
        }
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        return region.toUpperCase(Locale.US);
    }

    public static boolean isValidCountryCode(int countryCode) {
        return countryCode > 0
                && !"ZZ".equals(PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(countryCode));
    }

    /**
     * The number read in the user's region, or null when it can't be parsed.
     */
    public static PhoneNumber parsePhoneNumber(Context context, String number) {
        try {
            return PhoneNumberUtil.getInstance().parse(number, getRegionCode(context));
        } catch (NumberParseException e) {
            Logger.log(LOG_TAG, "Cannot parse phone number", e);
            return null;
        }
    }

    /**
     * E.164 form, e.g. +14155550100.
     */
    public static String formatPhoneNumber(PhoneNumber number) {
        return PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }
}
