// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: a camera move
// (made by CameraUpdateFactory) that GoogleMap.moveCamera/animateCamera applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** The camera position after this update, from the camera position before it. */
    abstract CameraPosition apply(CameraPosition current);
}
