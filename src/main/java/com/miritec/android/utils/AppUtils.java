package com.miritec.android.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Facts about the device and the build that decide which features the app offers.
 */
public class AppUtils {

    public static boolean isTablet() {
        Configuration config = Resources.getSystem().getConfiguration();
        return config.smallestScreenWidthDp >= 600;
    }

    /**
     * The offender map covers the United States only.
     */
    public static boolean isOffenderMapSupported() {
        return Locale.US.getCountry().equals(Locale.getDefault().getCountry());
    }

    /**
     * The live advisor comes with a partner's cobranding; without it there is none.
     */
    public static boolean isLiveAdvisorAvailable() {
        return false;
    }
}
