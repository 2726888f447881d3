// Stand-in for Google Play services' com.google.android.gms.maps.MapsInitializer. The stand-in's
// factories (CameraUpdateFactory, BitmapDescriptorFactory) need no set-up, so there is nothing to
// load; the result is the Play services status code for success.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
