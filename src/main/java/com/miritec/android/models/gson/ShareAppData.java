/*
 * Holds the share-progress data parsed from JSON: how many shares were sent, how many are required
 * for premium, whether premium is active, how much free premium was earned, and the list of
 * shares.
 */
package com.miritec.android.models.gson;

import com.miritec.android.models.Invite;
import com.miritec.json.annotations.JsonField;

import java.util.List;

public class ShareAppData {
    @JsonField(value = "totalSent")
    public int aTotalSent;
    @JsonField(value = "requiredForPremium")
    public int aRequiredForPremium;
    @JsonField(value = "isPremium")
    public boolean aIsPremium;
    @JsonField(value = "freePremiumEarned")
    public int aFreePremiumEarned;
    @JsonField(value = "shares")
    public List<Invite> aShares;

    @Override
    public String toString() {
        // Gives a compact summary such as "3, 5, false, 0, Shares: 2". A null share list shows as
        // 0.
        return aTotalSent + ", " +
                aRequiredForPremium + ", " +
                aIsPremium + ", " +
                aFreePremiumEarned + ", Shares: " + (aShares == null ? 0 : aShares.size());
    }
}
