/*
 * Extends Location with map fields: place name, arrival time, battery, wifi and address lines. The
 * copy constructor copies these fields, and parcels carry them inside the Location's extras
 * bundle. writeToParcel packs the fields into the extras of a plain Location copy, and the Parcel
 * constructor unpacks them and removes them again. Address text comes from the two lines and the
 * short address, with fallbacks. startAddressUpdate fills the lines from a background Geocoder
 * lookup and reports on the main thread, but only to listeners still in the shared pending set
 * that cancelAddressUpdate removes from.
 */
package com.miritec.android.data.map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.JsonAdapter;
import com.miritec.android.AppExecutors;
import com.miritec.android.json.MapLocationTypeAdapter;
import com.miritec.android.utils.Logger;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A location shown on the map: the fix plus its address, the place it is at and the device's
 * battery and wifi state when it was taken.
 */
@JsonAdapter(MapLocationTypeAdapter.class)
public class MapLocation extends Location {
    private static final String LOG_TAG = "MapLocation";
    private static final String PROVIDER = "map";
    /**
     * A battery level below this percent counts as low: 19.5 is low and 20 is not, and
     * isBatteryLow excludes the unknown value -1.
     */
    private static final float BATTERY_LOW_PERCENT = 20f;
    /**
     * Extras keys that carry the subclass fields through a parcel; the Parcel constructor checks
     * for EXTRA_FIELDS to tell a MapLocation parcel from a plain Location one.
     */
    private static final String EXTRA_FIELDS = "MapLocation.fields";
    private static final String EXTRA_SINCE = "MapLocation.since";
    private static final String EXTRA_BATTERY = "MapLocation.battery";
    private static final String EXTRA_WIFI = "MapLocation.wifi";

    /** Name of the place the location is at, if any. */
    public String name;
    /** When the member arrived at this place, ms. */
    public long since;
    /** Battery level in percent; -1 when unknown. */
    public float battery = -1;
    public boolean wifiState = true;
    public String address1;
    public String address2;
    public String shortAddress;

    /**
     * Listeners with a lookup in flight. The caller's thread adds to it and the main thread
     * removes from it, so every access synchronizes on the set itself.
     */
    private final transient Set<AddressUpdateListener> mPendingListeners = new HashSet<AddressUpdateListener>();

    /**
     * Told the address once a lookup started by startAddressUpdate finds it.
     */
    public interface AddressUpdateListener {
        void onAddressUpdate(String address);
    }

    public MapLocation() {
        super(PROVIDER);
    }

    public MapLocation(Location location) {
        super(location);
        // Only a MapLocation source carries map fields; a plain Location source leaves them at
        // their defaults (battery -1, wifi on).
        if (location instanceof MapLocation) {
            MapLocation other = (MapLocation) location;
            name = other.name;
            since = other.since;
            battery = other.battery;
            wifiState = other.wifiState;
            address1 = other.address1;
            address2 = other.address2;
            shortAddress = other.shortAddress;
        }
    }

    public MapLocation(MapLocation location) {
        // The cast sends the call to the Location constructor, which copies the map fields;
        // without it this constructor would call itself.
        this((Location) location);
    }

    /**
     * Reads a location parcelled by writeToParcel, or by a plain Location.
     */
    protected MapLocation(Parcel in) {
        super(Location.CREATOR.createFromParcel(in));
        Bundle extras = getExtras();
        if (extras != null && extras.containsKey(EXTRA_FIELDS)) {
            String[] fields = extras.getStringArray(EXTRA_FIELDS);
            // The indexes follow the array order that writeToParcel writes: name, address1,
            // address2, shortAddress.
            name = fields[0];
            address1 = fields[1];
            address2 = fields[2];
            shortAddress = fields[3];
            since = extras.getLong(EXTRA_SINCE);
            battery = extras.getFloat(EXTRA_BATTERY);
            wifiState = extras.getBoolean(EXTRA_WIFI);
            extras.remove(EXTRA_FIELDS);
            extras.remove(EXTRA_SINCE);
            extras.remove(EXTRA_BATTERY);
            extras.remove(EXTRA_WIFI);
            // Extras that held only the map keys go back to null, as they were before parcelling.
            setExtras(extras.isEmpty() ? null : extras);
        }
    }

    /**
     * Writes a plain Location whose extras carry the map fields, so that a reader of either
     * class can read it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Copies the bundle, so adding the map keys leaves this object's own extras unchanged.
        Bundle extras = getExtras() == null ? new Bundle() : new Bundle(getExtras());
        extras.putStringArray(EXTRA_FIELDS, new String[] {name, address1, address2, shortAddress});
        extras.putLong(EXTRA_SINCE, since);
        extras.putFloat(EXTRA_BATTERY, battery);
        extras.putBoolean(EXTRA_WIFI, wifiState);
        // Writing a plain Location copy gives the parcel Location's layout, and the map fields
        // travel only inside its extras.
        Location location = new Location(this);
        location.setExtras(extras);
        location.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<MapLocation> CREATOR = new Parcelable.Creator<MapLocation>() {
        @Override
        public MapLocation createFromParcel(Parcel in) {
            return new MapLocation(in);
        }

        @Override
        public MapLocation[] newArray(int size) {
            return new MapLocation[size];
        }
    };

    public LatLng getPoint() {
        return new LatLng(getLatitude(), getLongitude());
    }

    /**
     * Valid coordinates other than the 0,0 of a location never set.
     */
    public boolean hasValidLocation() {
        double lat = getLatitude();
        double lng = getLongitude();
        // Rejects the exact point 0,0 and any out-of-range value: 91,10 fails on latitude, while
        // 0,5 passes because only both being zero is rejected.
        return !(lat == 0 && lng == 0) && Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
    }

    public boolean isAddressSpecified() {
        return !TextUtils.isEmpty(address1) || !TextUtils.isEmpty(address2);
    }

    public String getAddress1() {
        return address1 == null ? "" : address1;
    }

    public String getAddress2() {
        return address2 == null ? "" : address2;
    }

    /**
     * Both address lines, comma separated.
     */
    public String getAddress() {
        if (TextUtils.isEmpty(address1)) {
            return getAddress2();
        }
        // With lines "A" and "B" the result is "A, B"; with an empty first line only the second is
        // returned, and "" when both are empty.
        return TextUtils.isEmpty(address2) ? address1 : address1 + ", " + address2;
    }

    /**
     * The address for a locale; the lines come from the server already localized.
     */
    public String getAddress(String locale) {
        // The locale argument is ignored, so the result always equals getAddress().
        return getAddress();
    }

    public String getShortAddress() {
        return TextUtils.isEmpty(shortAddress) ? getAddress1() : shortAddress;
    }

    public boolean isBatteryLow() {
        return battery >= 0 && battery < BATTERY_LOW_PERCENT;
    }

    public boolean isWifiDisabled() {
        return !wifiState;
    }

    /**
     * Looks the address of the point up in the background and tells the listener on the main
     * thread, unless cancelAddressUpdate was called first.
     */
    public void startAddressUpdate(Context context, final AddressUpdateListener listener) {
        // The background task keeps only the application context, so it does not hold the caller's
        // context, such as an activity, while the lookup runs.
        final Context appContext = context.getApplicationContext();
        // The coordinates are captured now, so a later change to this location does not change the
        // point being looked up.
        final double lat = getLatitude();
        final double lng = getLongitude();
        synchronized (mPendingListeners) {
            // The listener is registered before the task starts, so the main-thread check sees a
            // cancel that arrives before the result.
            mPendingListeners.add(listener);
        }
        AppExecutors.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Address address = null;
                try {
                    List<Address> addresses = new Geocoder(appContext, Locale.getDefault()).getFromLocation(lat, lng, 1);
                    address = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
                } catch (IOException | IllegalArgumentException e) {
                    Logger.warn(LOG_TAG, "Address lookup failed: " + e);
                }
                final Address found = address;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mPendingListeners) {
                            // remove returns false when cancelAddressUpdate has already removed
                            // the listener; the result is then dropped, with no field change and
                            // no callback. A listener registered twice has one entry in the set,
                            // so only the first of its two callbacks is delivered.
                            if (!mPendingListeners.remove(listener)) {
                                return;
                            }
                        }
                        if (found != null) {
                            address1 = found.getAddressLine(0);
                            // address2 is set only when the result has more than one line;
                            // otherwise it is cleared to null.
                            address2 = found.getMaxAddressLineIndex() > 0 ? found.getAddressLine(1) : null;
                        }
                        listener.onAddressUpdate(getAddress());
                    }
                });
            }
        });
    }

    /**
     * Removes the listener from the pending set and nothing else: the lookup keeps running and its
     * result is discarded. The context argument is not used.
     */
    public void cancelAddressUpdate(Context context, AddressUpdateListener listener) {
        synchronized (mPendingListeners) {
            mPendingListeners.remove(listener);
        }
    }
}
