package com.miritec.android.api.safety.crime;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.model.VisibleRegion;
import com.miritec.android.core.network.api.OffenderRepository;
import com.miritec.android.data.UserManager;
import com.miritec.android.data.safety.Crime;
import com.miritec.android.models.gson.User;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.Logger;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Loads the crimes reported inside a map region, back as far as the user's crime period ("1w",
 * "2w", "1m", "3m", "6m", "1y"; "a" or none: as far as the server keeps).
 */
public class CrimeDataLoader {
    private static final String LOG_TAG = "CrimeDataLoader";
    private static final String CRIMES_URL = "https://api.example/v3/crimes";

    /** Runs on a background thread; an empty list when the server can't be reached. */
    public static List<Crime> loadCrimes(Context context, VisibleRegion region) {
        List<Crime> crimes = new ArrayList<Crime>();
        Map<String, String> params = OffenderRepository.boxParams(region.latLngBounds);
        User user = UserManager.getInstance(context).getUser();
        long days = periodDays(user == null ? null : user.getMapCrimeDuration());
        if (days > 0) {
            long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            params.put("startDate", String.valueOf(now - TimeUnit.DAYS.toSeconds(days)));
        }
        try {
            JSONArray array = ApiClient.get(context, CRIMES_URL, params).json.optJSONArray("crimes");
            for (int i = 0; array != null && i < array.length(); i++) {
                crimes.add(new Crime(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Cannot load crimes", e);
        }
        return crimes;
    }

    /** Days in a period such as "2w" or "6m"; 0 for none. */
    static long periodDays(String period) {
        if (TextUtils.isEmpty(period) || !period.matches("\\d+[dwmy]")) {
            return 0;
        }
        long n = Long.parseLong(period.substring(0, period.length() - 1));
        switch (period.charAt(period.length() - 1)) {
            case 'w':
                return 7 * n;
            case 'm':
                return 30 * n;
            case 'y':
                return 365 * n;
            default:
                return n;
        }
    }
}
