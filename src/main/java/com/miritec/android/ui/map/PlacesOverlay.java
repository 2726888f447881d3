/*
 * Shows the places of the current circle on the map as a pin plus a filled radius circle each, and
 * keeps them in step with the circle's place list. The overlay keeps three maps: place id to its
 * marker and circle, marker id to place, and place id to an "active" flag. refresh() reconciles
 * those maps with the circle's places. onResume and invalidateData call refresh inside
 * synchronized(this), and invalidateData first clears every marker so all pins are rebuilt. The
 * marker-id map serves info window display and clicks, which open a place alert.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Place;
import com.miritec.android.models.gson.Places;
import com.miritec.android.ui.map.base.BaseMapOverlay;
import com.miritec.android.ui.zonealerts.ZoneAlertHelper;

import java.util.concurrent.ConcurrentHashMap;

public class PlacesOverlay extends BaseMapOverlay {

    /**
     * Keyed by place id and owns the map objects; removing an entry here must go with calling
     * remove() on both marker and circle, or they stay drawn.
     */
    private final ConcurrentHashMap<String, Pair<Marker, Circle>> mMarkerHashMap = new ConcurrentHashMap<>();
    /**
     * Keyed by the Marker's id rather than the place id, so marker callbacks can find their place
     * directly.
     */
    private final ConcurrentHashMap<String, Place> mPlaceHashMap = new ConcurrentHashMap<>();
    /**
     * Rebuilt on each refresh: an id set to true survives the final sweep, any other displayed
     * place is removed.
     */
    private final ConcurrentHashMap<String, Boolean> mActivePlacesMap;
    private final LayoutInflater mInflater;


    public PlacesOverlay(FragmentActivity activity, GoogleMap map) {
        super(activity, map);
        mActivePlacesMap = new ConcurrentHashMap<>();
        mInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Adds the marker and circle to the map and records the place in all three maps, including the
     * active flag, so a place created during refresh is not swept away at its end.
     */
    private void createMarkerAndAddToMaps(GoogleMap map, Place place) {
        MarkerOptions mm = new MarkerOptions();
        // Anchors the icon at its horizontal centre and 89% of its height, so that point of the
        // pin image sits on the place's coordinates.
        mm.anchor(0.5F, 0.89F);
        mm.position(place.getPoint());
        mm.visible(true);
        mm.draggable(false);
        mm.icon(getPlaceDescriptor(place.getType(mActivity.getResources())));
        CircleOptions cc = new CircleOptions();
        cc.center(place.getPoint());
        cc.fillColor(mActivity.getResources().getColor(R.color.place_radius_fill));
        cc.radius(place.getRadius());
        cc.strokeWidth(0f);
        Circle c = map.addCircle(cc);
        Marker m = map.addMarker(mm);

        // Add to hashMaps
        mMarkerHashMap.put(place.getPid(), new Pair<Marker, Circle>(m, c));
        mPlaceHashMap.put(m.getId(), place);
        mActivePlacesMap.put(place.getPid(), true);
    }

    /**
     * Maps a place type to its pin image; any type not listed, such as an unrecognised one, gets
     * the generic "other" pin.
     */
    public static BitmapDescriptor getPlaceDescriptor(Place.Type t) {

        BitmapDescriptor bitmapDescriptor;
        switch (t) {
            case HOME: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.place_pin_home); break;
            case PARK: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.place_pin_park); break;
            case PLAY: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.place_pin_play); break;
            case SCHOOL: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.place_pin_school); break;
            case SHOP: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.place_pin_shop); break;
            case WORK: bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.place_pin_work); break;
            default:  bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.place_pin_other); break;
        }
        return bitmapDescriptor;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves the click unconsumed, so the marker click is not handled here.
        return false;
    }

    @Override
    protected void invalidateData(Intent intent) {
        // Removes every marker and circle, empties both lookup maps, then rebuilds everything from
        // the circle's current places.
        synchronized (this) {
            for (Pair<Marker, Circle> p : mMarkerHashMap.values()) {
                p.first.remove();
                p.second.remove();
            }
            mMarkerHashMap.clear();
            mPlaceHashMap.clear();
            refresh();
        }
    }

    @Override
    public void onMapClick(LatLng position) {

    }

    @Override
    public boolean onInfoWindowClick(Marker marker) {
        // Markers that are not places give null here and the click is left unconsumed.
        Place place = mPlaceHashMap.get(marker.getId());
        if (place != null) {
            synchronized (this) {
                ZoneAlertHelper.showPlaceAlert(mActivity, place, CircleManager.getInstance(mActivity).getCurrentUser());
                return true;
            }
        }
        return false;
    }

    @Override
    public View getInfoWindow(Marker marker) {

        // Null for markers that this overlay did not create, so no custom window is built for
        // them.
        Place place = mPlaceHashMap.get(marker.getId());
        if (place == null) {
            return null;
        }
        View view = mInflater.inflate(R.layout.map_place_info_window, null);
        ((TextView)view.findViewById(R.id.place_info_name)).setText(place.getName());

        return view;
    }

    @Override
    protected String[] getActionListenerList() {
        // The intent actions after which invalidateData rebuilds the pins.
        return new String[] { ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH", ".UpdateService.ACTION_ACTIVE_PLACES_UPDATED" };
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (this) {
            refresh();
        }
    }

    @Override
    public void onCameraChange(CameraPosition camera) {

    }

    public void refresh() {
        // With no current circle nothing changes, and existing pins stay as they are.
        com.miritec.android.models.gson.Circle circle = CircleManager.getInstance(mActivity).getCircle();
        if (circle != null) {
            Places places = circle.getPlaces();

            mActivePlacesMap.clear();
            // For each incoming place, an equal displayed place (ids compared ignoring case) is
            // kept and marked active. A matching id with different data has its old pin removed
            // and a new one made. An unknown id gets a new pin. Example: displayed A and B,
            // incoming A, a changed B and C: A is kept, B is replaced, C is added.
            for (Place inPlace : places) {
                boolean found = false;
                for (Place curPlace : mPlaceHashMap.values()) {
                    if (inPlace.getPid().compareToIgnoreCase(curPlace.getPid()) == 0) {
                        // A changed place is removed but found stays false, so the new version is
                        // created below.
                        if (!inPlace.equals(curPlace)) {
                            Pair<Marker, Circle> p = mMarkerHashMap.remove(curPlace.getPid());
                            if (p != null) {
                                p.first.remove();
                                p.second.remove();
                                mPlaceHashMap.remove(p.first.getId());
                            }
                        } else {
                            found = true;
                            mActivePlacesMap.put(curPlace.getPid(), true);
                            break;
                        }
                    }
                }
                if (!found) {
                    // Added
                    createMarkerAndAddToMaps(mMap, inPlace);
                }
            }

            // loop through and remove markers of places that are no longer active
            for (Place place : mPlaceHashMap.values()) {
                if (mActivePlacesMap.get(place.getPid()) == null || !mActivePlacesMap.get(place.getPid())) {
                    Pair<Marker, Circle> p = mMarkerHashMap.remove(place.getPid());
                    if (p != null) {
                        p.first.remove();
                        p.second.remove();
                        mPlaceHashMap.remove(p.first.getId());
                    }
                }
            }
        }
    }
}
