/*
 * Supplies the crime layer of the map. The constructor picks one pin icon according to the brand.
 * isEnabled turns the layer on only for a current user whose crime map flag is set.
 * loadPinsOffUiThread fetches crimes for the visible region through CrimeDataLoader, and clicking
 * a pin opens that crime's detail dialog by its id.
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
import com.miritec.android.api.safety.crime.CrimeDataLoader;
import com.miritec.android.data.safety.Crime;
import com.miritec.android.models.gson.User;
import com.miritec.android.partner.PartnerHelper;
import com.miritec.android.ui.crime.CrimeDetailDialog;
import com.miritec.android.ui.map.base.BasePinOverlay;

import java.util.List;

public class CrimeOverlay extends BasePinOverlay<Crime> {

    /**
     * Decoded once in the constructor and returned for every crime, so getDescriptorFor ignores
     * its argument.
     */
    private final BitmapDescriptor mDescriptor;

    public CrimeOverlay(FragmentActivity activity, GoogleMap map) {
        super(activity, map);

        if (!PartnerHelper.isDefaultBrand(mActivity)) {
            mDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_crime_custom);
        } else {
            mDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_crime);
        }
    }

    @Override
    public int getAccuracyColor() {
        // Stays 0 for any non-default brand; only the default brand reads the crime accuracy
        // color.
        int color = 0;
        if (PartnerHelper.isDefaultBrand(mActivity)) {
            color = mActivity.getResources().getColor(R.color.map_crime_accuracy);
        }
        return color;
    }

    @Override
    public BitmapDescriptor getDescriptorFor(Crime item) {
        return mDescriptor;
    }

    @Override
    public boolean isEnabled() {
        // With no current user the layer is off rather than failing.
        final User user = mUserManager.getCurrentUser();
        return user != null && user.getMapCrime();
    }

    @Override
    public float showPinZoomLevel() {
        return 13f;
    }

    @Override
    protected String[] getActionListenerList() {
        return new String[] {
        };
    }

    @Override
    protected void invalidateData(Intent intent) {
    }

    @Override
    public List<Crime> loadPinsOffUiThread(LatLng centerPoint, VisibleRegion visibleRegion) {
        return CrimeDataLoader.loadCrimes(mActivity, visibleRegion);
    }

    @Override
    public void itemClicked(Crime item) {
        CrimeDetailDialog.show(mActivity.getSupportFragmentManager(), item.getId());
    }
}
