/*
 * Plots offender locations as pins through the shared pin overlay base, fetching them for the
 * visible region off the UI thread through OffenderRepository. The overlay is enabled only when
 * the active user has map offenders turned on, and tapping a pin opens an OffenderDialog for it.
 */
package com.miritec.android.ui.map;

import com.miritec.android.R;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.miritec.android.core.network.api.OffenderRepository;
import com.miritec.android.data.safety.Offender;
import com.miritec.android.models.gson.User;
import com.miritec.android.ui.dialogs.OffenderDialog;
import com.miritec.android.ui.map.base.BasePinOverlay;

import java.util.List;

public class SexOffenderOverlay extends BasePinOverlay<Offender> {
    /**
     * One icon is decoded in the constructor and returned for every pin.
     */
    private final BitmapDescriptor mDescriptor;

    protected SexOffenderOverlay(FragmentActivity activity, GoogleMap map) {
        super(activity, map);
        mDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.offender);
    }

    @Override
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean isEnabled() {
        User user = mUserManager.getActiveUser();
        // A missing active user counts as disabled.
        if (user != null && user.getMapSexOffenders()) return true;
        return false;
    }

    @Override
    protected String[] getActionListenerList() {
        // No broadcasts are listed, and invalidateData does nothing.
        return new String[] {};
    }

    @Override
    protected void invalidateData(Intent intent) {
    }


    @Override
    public float showPinZoomLevel() {
        return 13f;
    }

    @Override
    public List<Offender> loadPinsOffUiThread(LatLng cc, VisibleRegion visibleRegion) {
        return OffenderRepository.getOffendersInRegion(mActivity, visibleRegion);
    }

    @Override
    public void itemClicked(Offender pin) {
        OffenderDialog.show(mActivity.getSupportFragmentManager(), pin);
    }

    @Override
    public BitmapDescriptor getDescriptorFor(Offender pin) {
        return mDescriptor;
    }
}
