// Stand-in for Google Play services' com.google.android.gms.maps.model.CircleOptions: the settings
// a Circle is made from (GoogleMap.addCircle).
package com.google.android.gms.maps.model;

/**
 * Unlike the library's CircleOptions, this has no getters, stroke colour or z-index.
 */
public final class CircleOptions {
    LatLng center;
    double radius;
    int fillColor;
    float strokeWidth = 10f;
    boolean visible = true;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radiusMeters) {
        this.radius = radiusMeters;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
