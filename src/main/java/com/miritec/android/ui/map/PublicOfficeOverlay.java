/*
 * Shows fire, police and hospital locations as pins on the map, according to three user map
 * settings. onResume copies the user's three flags into fields. loadPinsOffUiThread reads those
 * fields to decide whether to load offices near the given position and which types to keep.
 * getDescriptorFor picks a pin image per type, and a tapped pin opens a dialog for that office.
 */
package com.miritec.android.ui.map;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.miritec.android.R;
import com.miritec.android.content.map.loaders.PublicOfficeLoader;
import com.miritec.android.data.map.PublicOffice;
import com.miritec.android.models.gson.User;
import com.miritec.android.ui.dialogs.PublicOfficeDialog;
import com.miritec.android.ui.map.base.BasePinOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * This loads police/fire & hospital overlay
 */
public class PublicOfficeOverlay extends BasePinOverlay<PublicOffice> {

    private boolean mShowFire;
    private boolean mShowPolice;
    private boolean mShowHospital;

    /**
     * The three pin images are created once and reused for every pin of that type.
     */
    private final BitmapDescriptor mFireBitmap;
    private final BitmapDescriptor mPoliceBitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_police);
    private final BitmapDescriptor mHospitalBitmap;

    protected PublicOfficeOverlay(FragmentActivity activity, GoogleMap map) {
        super(activity, map);
        mFireBitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_fire);
        mHospitalBitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_hospital);
    }

    @Override
    protected String[] getActionListenerList() {
        return null;
    }

    @Override
    protected void invalidateData(Intent intent) {

    }

    @Override
    public boolean isEnabled() {
        User user = mUserManager.getUser();
        if (user == null) {
            return false;
        }
        // The overlay is enabled when at least one of the three categories is switched on, and
        // disabled when there is no user.
        return user.getMapFire() || user.getMapPolice() || user.getMapHospital();
    }

    @Override
    public float showPinZoomLevel() {
        // Returns 13 as this overlay's pin zoom level.
        return 13;
    }

    @Override
    public List<PublicOffice> loadPinsOffUiThread(LatLng position, VisibleRegion region) {
        // When all three types are on, the loaded list is returned unfiltered. When none is on,
        // nothing is loaded and an empty list is returned.
        if (mShowPolice && mShowHospital && mShowFire) {
            return PublicOfficeLoader.load(mActivity, position);
        } else if (mShowPolice || mShowHospital || mShowFire) {
            List<PublicOffice> list = PublicOfficeLoader.load(mActivity, position);
            // Walks from the end so that removing index i never shifts an entry not yet visited.
            // Example: with hospital off, [fire, hospital] checks hospital at 1, removes it, then
            // keeps fire at 0. Types outside the three cases are kept.
            int i = list.size() - 1;
            while (i >= 0) {
                PublicOffice office = list.get(i);

                switch (office.mType) {
                    case FIRE_OFFICE_TYPE: if (!mShowFire) { list.remove(i); }
                        break;
                    case HOSPITAL_OFFICE_TYPE: if (!mShowHospital) { list.remove(i); }
                        break;
                    case POLICE_OFFICE_TYPE: if (!mShowPolice) { list.remove(i); }
                        break;
                }
                i--;
            }
            return list;
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public void itemClicked(PublicOffice item) {
        PublicOfficeDialog.show(mActivity.getSupportFragmentManager(), item);
    }

    @Override
    public void onResume() {
        super.onResume();
        User user = mUserManager.getUser();
        // These fields are what loadPinsOffUiThread filters on, so setting changes apply after a
        // resume.
        mShowFire = user.getMapFire();
        mShowPolice = user.getMapPolice();
        mShowHospital = user.getMapHospital();
    }

    @Override
    public BitmapDescriptor getDescriptorFor(PublicOffice object) {
        BitmapDescriptor descriptor;

        switch (object.mType) {
            case FIRE_OFFICE_TYPE: descriptor = mFireBitmap; break;
            case POLICE_OFFICE_TYPE: descriptor = mPoliceBitmap; break;
            case HOSPITAL_OFFICE_TYPE:  descriptor = mHospitalBitmap; break;
            // Any unrecognised type is drawn with the police pin.
            default: descriptor = mPoliceBitmap; break;
        }
        return descriptor;
    }
}
