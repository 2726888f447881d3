/*
 * Geocodes the typed text on a worker thread and reports back on the main thread. A found point
 * becomes the picked point and the camera moves there, while no match or a failed lookup goes to
 * the activity's error handler.
 */
package com.miritec.android.reminders;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.utils.Logger;

import java.io.IOException;
import java.util.List;

/**
 * Finds the place of the name or address typed in the picker and moves the picker there.
 */
class AddressResolveTask extends AsyncTask<String, Void, LatLng> {
    private final LocationPickerActivity activity;

    AddressResolveTask(LocationPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    protected LatLng doInBackground(String... names) {
        try {
            // Asks for at most one match, and names[0] is the only argument read.
            List<Address> found = new Geocoder(activity).getFromLocationName(names[0], 1);
            if (found != null && !found.isEmpty()) {
                return new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
            }
        } catch (IOException | IllegalArgumentException e) {
            // Failures are logged and fall through to null, so onPostExecute treats them like an
            // empty result.
            Logger.warn("AddressResolveTask", "Address lookup failed: " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(LatLng point) {
        if (point == null) {
            activity.onAddressResolveError();
        } else {
            activity.setPlacePoint(point);
            activity.moveCamera(point);
        }
    }
}
