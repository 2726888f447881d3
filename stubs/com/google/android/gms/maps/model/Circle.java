// Stand-in for Google Play services' com.google.android.gms.maps.model.Circle: a filled circle on
// a GoogleMap (radius in metres), made by GoogleMap.addCircle and kept by the map until remove().
// getCenter/getRadius/getFillColor let tests read back what the app set.
package com.google.android.gms.maps.model;

public final class Circle {
    private final MapObjects.Host host;
    private volatile LatLng center;
    private final double radius;
    private final int fillColor;
    private volatile boolean visible;

    Circle(CircleOptions options, MapObjects.Host host) {
        if (options.center == null) {
            throw new IllegalArgumentException("no center in CircleOptions");
        }
        if (options.radius < 0) {
            throw new IllegalArgumentException("radius is negative");
        }
        this.host = host;
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
        this.visible = options.visible;
    }

    public void remove() {
        host.remove(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setCenter(LatLng center) {
        if (center == null) {
            throw new IllegalArgumentException("null center");
        }
        this.center = center;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }
}
