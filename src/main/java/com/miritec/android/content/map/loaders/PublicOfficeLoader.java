package com.miritec.android.content.map.loaders;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.miritec.android.core.network.api.OffenderRepository;
import com.miritec.android.data.map.PublicOffice;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.places.GeoMath;
import com.miritec.android.utils.Logger;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The police stations, fire stations and hospitals around a point, from the server.
 */
public class PublicOfficeLoader {
    private static final String LOG_TAG = "PublicOfficeLoader";
    private static final String OFFICES_URL = "https://api.example/v3/publicOffices";
    /** Offices up to this far north, south, east and west of the point are loaded. */
    private static final double RANGE_METERS = 10000;

    /** Runs on a background thread. The list may be changed; empty when the server can't be reached. */
    public static List<PublicOffice> load(Context context, LatLng center) {
        List<PublicOffice> offices = new ArrayList<PublicOffice>();
        LatLng northEast = GeoMath.offsetLatLng(center, RANGE_METERS, RANGE_METERS);
        LatLng southWest = GeoMath.offsetLatLng(center, -RANGE_METERS, -RANGE_METERS);
        Map<String, String> params = OffenderRepository.boxParams(new LatLngBounds(southWest, northEast));
        try {
            JSONArray array = ApiClient.get(context, OFFICES_URL, params).json.optJSONArray("offices");
            for (int i = 0; array != null && i < array.length(); i++) {
                offices.add(new PublicOffice(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Cannot load public offices", e);
        }
        return offices;
    }
}
