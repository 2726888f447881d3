/*
 * Keeps a family member's map marker and accuracy circle in step with a MapRoundAvatarDrawable.
 * DrawableToMapMarkerTask renders the drawable to an icon; it is started by the constructor, by
 * add when no icon exists yet, and by each invalidation while the marker is shown. The task's
 * result either sets the icon on the options and adds the marker, or updates the marker already
 * placed. Position, selection and visibility changes go to both the options and any live marker or
 * circle, so a later add uses the current state.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.miritec.android.R;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.views.MapRoundAvatarDrawable;

public class FamilyMemberMarker {
    private OnAddListener mAddListener;

    private Circle mCircle;

    private CircleOptions mCircleOptions;

    MapRoundAvatarDrawable mDrawable;

    /**
     * Redraw requests from the drawable, such as a newly loaded avatar, re-render the icon only
     * while the marker is meant to be on the map.
     */
    private final Drawable.Callback mDrawableCallback = new Drawable.Callback() {

        @Override
        public void invalidateDrawable(Drawable who) {
            if (mShowOnMap) {
                new DrawableToMapMarkerTask(FamilyMemberMarker.this).execute();
            }
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
        }
    };

    GoogleMap mMap;

    Marker mMarker;

    MarkerOptions mMarkerOptions;

    boolean mSelected;

    boolean mShowOnMap;

    public FamilyMemberMarker(Context context, FamilyMember member) {
        mDrawable = new MapRoundAvatarDrawable(context);
        mDrawable.setFamilyMember(member);
        mDrawable.setCallback(mDrawableCallback);

        mMarkerOptions = new MarkerOptions();
        mMarkerOptions.draggable(false);
        mMarkerOptions.position(member.location.getPoint());
        mMarkerOptions.visible(true);

        mCircleOptions = new CircleOptions();
        mCircleOptions.center(member.location.getPoint());
        mCircleOptions.fillColor(context.getResources().getColor(R.color.map_member_circle_not_selected_fill_color));
        // The Maps API reads circle radius in metres. The circle starts hidden and appears only
        // while the member is selected.
        mCircleOptions.radius(member.location.getAccuracy());
        mCircleOptions.strokeWidth(0);
        mCircleOptions.visible(false);

        mShowOnMap = false;

        new DrawableToMapMarkerTask(this).execute();
    }

    /**
     * Needs mMap, which add sets. The info window is reopened for a selected marker, and the
     * listener receives each newly created marker.
     */
    final void addMarker() {
        mMarker = mMap.addMarker(mMarkerOptions);

        if (mSelected) {
            mMarker.showInfoWindow();
        }

        if (mAddListener != null) {
            mAddListener.onAdd(mMarker);
        }
    }

    public void add(GoogleMap map) {
        mMap = map;
        mShowOnMap = true;

        // The circle is added at once, even when the marker must wait for its icon.
        mCircle = mMap.addCircle(mCircleOptions);

        if (mMarkerOptions.getIcon() == null) {
            // execute() runs the renders one at a time, as the drawable draws with one path.
            new DrawableToMapMarkerTask(this).execute();
        } else {
            addMarker();
        }
    }

    public String getMarkerId() {
        String markerId = null;
        if (mMarker != null) {
            markerId = mMarker.getId();
        }
        return markerId;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public boolean isVisible() {
        return mMarker.isVisible();
    }

    public void remove() {
        // Clearing the flag first also stops a render still in flight from adding the marker back.
        mShowOnMap = false;

        if (mMarker != null) {
            mMarker.remove();
            mMarker = null;
        }

        if (mCircle != null) {
            mCircle.remove();
            mCircle = null;
        }
    }

    public void setOnAddListener(OnAddListener listener) {
        mAddListener = listener;
    }

    /**
     * The options are updated too, so the position survives a remove and a later add.
     */
    public void setPosition(LatLng latLng) {
        mMarkerOptions.position(latLng);
        if (mMarker != null) {
            mMarker.setPosition(latLng);
        }

        mCircleOptions.center(latLng);
        if (mCircle != null) {
            mCircle.setCenter(latLng);
        }
    }

    public void setSelected(boolean selected) {
        if (selected != mSelected) {
            mSelected = selected;

            if (mMarker != null) {
                if (mSelected) {
                    mMarker.showInfoWindow();
                } else {
                    mMarker.hideInfoWindow();
                }
            }

            mCircleOptions.visible(mSelected);
            if (mCircle != null) {
                mCircle.setVisible(mSelected);
            }
        }
    }

    public void setVisible(boolean visible) {
        if (mMarker != null) {
            mMarker.setVisible(visible);
        }

        if (mCircle != null) {
            // The circle shows only when the marker is both visible and selected, so hiding and
            // then showing an unselected member keeps its circle hidden.
            mCircle.setVisible(visible && mSelected);
        }
    }

    class DrawableToMapMarkerTask extends AsyncTask<Void, Void, BitmapDescriptor> {

        final FamilyMemberMarker owner;

        DrawableToMapMarkerTask(FamilyMemberMarker owner) {
            this.owner = owner;
        }

        @Override
        protected BitmapDescriptor doInBackground(Void... params) {
            return owner.mDrawable.toBitmapDescriptor();
        }

        @Override
        protected void onPostExecute(BitmapDescriptor bitmapDescriptor) {
            MapRoundAvatarDrawable drawable = owner.mDrawable;
            if (owner.mMarkerOptions == null || owner.mMap == null) {
                Marker marker = owner.mMarker;
            }

            // A render that produced nothing leaves the marker as it was.
            if (bitmapDescriptor == null || owner.mDrawable == null) {
                return;
            }

            // For the first icon, it goes onto the options, and the marker is created only if add
            // has already run. For example, if add ran before the constructor's render finished,
            // add starts a second render. The first render lands here and adds the marker, and the
            // second takes the branch below and only resets the icon.
            if (owner.mMarker == null && owner.mMarkerOptions != null) {
                owner.mMarkerOptions.anchor(owner.mDrawable.getAnchorX(), owner.mDrawable.getAnchorY());
                owner.mMarkerOptions.icon(bitmapDescriptor);

                if (owner.mShowOnMap && owner.mMap != null) {
                    owner.addMarker();
                }
            } else if (owner.mShowOnMap && owner.mMarker != null) {
                // Later renders replace the icon and anchor in place. The info window is shown
                // again for a selected marker so it sits on the new icon.
                owner.mMarker.setAnchor(owner.mDrawable.getAnchorX(), owner.mDrawable.getAnchorY());
                owner.mMarker.setIcon(bitmapDescriptor);

                if (owner.mSelected) {
                    owner.mMarker.showInfoWindow();
                }
            }
        }
    }

    public static abstract class OnAddListener {

        public abstract void onAdd(Marker marker);
    }
}
