// Stand-in for Google Play services' com.google.android.gms.maps.Projection: converts between
// points on the map and pixels on the map view, for the camera at the time it was made. The
// map is a Web-Mercator world 256dp wide at zoom 0, doubling with each zoom level; the camera
// target sits at the centre of the view inside the map's padding.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;

    private final double worldSize;
    private final double centerWorldX;
    private final double centerWorldY;
    private final double centerScreenX;
    private final double centerScreenY;
    private final int left, top, right, bottom;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        centerWorldX = worldX(camera.target.longitude);
        centerWorldY = worldY(camera.target.latitude);
        left = padding[0];
        top = padding[1];
        right = Math.max(left, width - padding[2]);
        bottom = Math.max(top, height - padding[3]);
        centerScreenX = (left + right) / 2.0;
        centerScreenY = (top + bottom) / 2.0;
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerWorldX;
        // The world repeats sideways: take the copy nearest the camera.
        dx -= Math.rint(dx / worldSize) * worldSize;
        double dy = worldY(location.latitude) - centerWorldY;
        return new Point((int) Math.round(centerScreenX + dx), (int) Math.round(centerScreenY + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(double x, double y) {
        double wx = centerWorldX + (x - centerScreenX);
        double wy = Math.max(0, Math.min(worldSize, centerWorldY + (y - centerScreenY)));
        double lng = wx / worldSize * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
        return new LatLng(lat, lng);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(left, bottom);
        LatLng nearRight = fromScreen(right, bottom);
        LatLng farLeft = fromScreen(left, top);
        LatLng farRight = fromScreen(right, top);
        double west = nearLeft.longitude;
        double east = nearRight.longitude;
        if (right - left >= worldSize) {
            // The whole width of the world is on screen.
            west = -180.0;
            east = 180.0 - 1e-9;
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(nearLeft.latitude, west),
                new LatLng(farRight.latitude, east));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
