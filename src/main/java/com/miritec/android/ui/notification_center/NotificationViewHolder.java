package com.miritec.android.ui.notification_center;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritec.android.R;
import com.miritec.android.ui.views.AvatarView;
import com.miritec.android.ui.views.CardDetailsTextView;
import com.miritec.android.ui.views.StaticMapView;

/**
 * The views of one card (layout nc_card; nc_instructional_card has only the card). The subclass
 * of each view type shows the part of the card that its type fills and hides the rest.
 */
class NotificationViewHolder extends RecyclerView.ViewHolder {
    String notificationId;
    final View card;
    final View cardBody;
    /** The buttons' layer over the footer; gone once the card is handled. */
    final View dismissLayer;
    final View progressBar;
    final View panicIndicator;
    final TextView nameView;
    final CardDetailsTextView timeView;
    final AvatarView avatar;
    final StaticMapView locationView;
    final TextView primaryButton;
    final TextView secondaryButton;
    final TextView messageView;
    final TextView footerView;
    final ImageView iconView;
    final ViewGroup geofenceContainer;
    final ViewGroup itemsContainer;

    NotificationViewHolder(View view) {
        super(view);
        card = view;
        cardBody = view.findViewById(R.id.nc_card_body);
        dismissLayer = view.findViewById(R.id.nc_dismiss_layer);
        progressBar = view.findViewById(R.id.nc_progress);
        panicIndicator = view.findViewById(R.id.nc_panic_indicator);
        nameView = (TextView) view.findViewById(R.id.nc_name);
        timeView = (CardDetailsTextView) view.findViewById(R.id.nc_time);
        avatar = (AvatarView) view.findViewById(R.id.nc_avatar);
        locationView = (StaticMapView) view.findViewById(R.id.nc_location);
        primaryButton = (TextView) view.findViewById(R.id.nc_primary);
        secondaryButton = (TextView) view.findViewById(R.id.nc_secondary);
        messageView = (TextView) view.findViewById(R.id.nc_message);
        footerView = (TextView) view.findViewById(R.id.nc_footer);
        iconView = (ImageView) view.findViewById(R.id.nc_icon);
        geofenceContainer = (ViewGroup) view.findViewById(R.id.nc_geofence_container);
        itemsContainer = (ViewGroup) view.findViewById(R.id.nc_items_container);
    }

    /**
     * Shows the given type-specific views and hides the others.
     */
    void showOnly(View... shown) {
        for (View v : new View[] {iconView, locationView, geofenceContainer, itemsContainer}) {
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        for (View v : shown) {
            v.setVisibility(View.VISIBLE);
        }
    }
}
