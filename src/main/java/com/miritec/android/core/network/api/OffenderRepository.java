package com.miritec.android.core.network.api;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.miritec.android.data.safety.Offender;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.Logger;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The registered sex offenders living inside a map region, from the server.
 */
public class OffenderRepository {
    private static final String LOG_TAG = "OffenderRepository";
    private static final String OFFENDERS_URL = "https://api.example/v3/offenders";

    /** Runs on a background thread; an empty list when the server can't be reached. */
    public static List<Offender> getOffendersInRegion(Context context, VisibleRegion region) {
        List<Offender> offenders = new ArrayList<Offender>();
        Map<String, String> params = boxParams(region.latLngBounds);
        try {
            JSONArray array = ApiClient.get(context, OFFENDERS_URL, params).json.optJSONArray("offenders");
            for (int i = 0; array != null && i < array.length(); i++) {
                offenders.add(new Offender(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Cannot load offenders", e);
        }
        return offenders;
    }

    /** The query of a map box: its north, south, east and west edges. */
    public static Map<String, String> boxParams(LatLngBounds box) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("north", String.valueOf(box.northeast.latitude));
        params.put("south", String.valueOf(box.southwest.latitude));
        params.put("east", String.valueOf(box.northeast.longitude));
        params.put("west", String.valueOf(box.southwest.longitude));
        return params;
    }
}
