// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: a pin on a
// GoogleMap, made by GoogleMap.addMarker and kept by the map until remove().
// getPosition/getIcon/isInfoWindowShown let tests read back what the app set.
package com.google.android.gms.maps.model;

/**
 * Unlike the library's Marker, this has a getIcon but no title, snippet, tag, alpha, rotation,
 * z-index or draggable setters.
 */
public final class Marker {
    private final String id;
    private final MapObjects.Host host;
    volatile LatLng position;
    volatile BitmapDescriptor icon;
    volatile float anchorU;
    volatile float anchorV;
    volatile boolean visible;

    Marker(String id, MarkerOptions options, MapObjects.Host host) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        this.id = id;
        this.host = host;
        this.position = options.position;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.visible = options.visible;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        host.hideInfoWindow(this);
        host.remove(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            host.hideInfoWindow(this);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("null position");
        }
        this.position = position;
        host.changed(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        host.changed(this);
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        host.changed(this);
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        if (visible) {
            host.showInfoWindow(this);
        }
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Marker && ((Marker) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
