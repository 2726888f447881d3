/*
 * Opens the Premium promo by passing the activity and link flag to PremiumPromo.show.
 */
package com.miritec.android.ui.premium;

import android.app.Activity;

/**
 * Opens what Premium offers.
 */
public class PremiumIntents {
    public static void start(Activity activity, boolean fromLink) {
        PremiumPromo.show(activity, fromLink);
    }
}
