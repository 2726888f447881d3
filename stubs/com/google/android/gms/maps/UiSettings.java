// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings: which gestures and
// on-map controls a GoogleMap allows. The stand-in MapView pans only while scroll gestures are on.
package com.google.android.gms.maps;

/**
 * Unlike the library's UiSettings, this stub has no isXxxEnabled getters and no setters for scroll
 * or zoom gestures or the map toolbar.
 */
public final class UiSettings {
    boolean scrollGesturesEnabled = true;
    boolean zoomGesturesEnabled = true;
    boolean tiltGesturesEnabled = true;
    boolean rotateGesturesEnabled = true;
    boolean zoomControlsEnabled = true;
    boolean compassEnabled = true;
    boolean myLocationButtonEnabled = true;
    boolean mapToolbarEnabled = true;

    UiSettings(GoogleMapOptions options) {
        scrollGesturesEnabled = options.scrollGesturesEnabled;
        zoomGesturesEnabled = options.zoomGesturesEnabled;
        tiltGesturesEnabled = options.tiltGesturesEnabled;
        rotateGesturesEnabled = options.rotateGesturesEnabled;
        zoomControlsEnabled = options.zoomControlsEnabled;
        mapToolbarEnabled = options.mapToolbarEnabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
        zoomGesturesEnabled = enabled;
        tiltGesturesEnabled = enabled;
        rotateGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
