package com.miritec.android.utils;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

/**
 * Phone number helpers.
 */
public class PhoneUtils {

    /**
     * The normalized (E.164) form, so one number always gives the same text.
     */
    public static String formatNumber(PhoneNumber number) {
        return LocaleRegionUtils.formatPhoneNumber(number);
    }
}
