/*
 * RecyclerView adapter that turns cursor rows of notifications into cards, with rows listed in
 * hiddenPositions left out of the list. getCursorPosition maps list positions to cursor rows.
 * getItemViewType picks one of seven card types, which createCardHolder uses to choose a layout
 * and holder class. bindCard sets the shared header, pending and dismissed state, then hands off
 * to a per-type binder that fills text and attaches click listeners. pendingIds and dismissedIds
 * record actions in flight and finished, so rebinding a recycled holder restores the right look;
 * swapCursor resets both lists and the hidden rows. The methods touching this state assert they
 * run on the main thread.
 */
package com.miritec.android.ui.notification_center;

import com.miritec.android.R;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.PushNotificationType;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.MessageThread;
import com.miritec.android.models.gson.Notification;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.DisplayUtils;
import com.miritec.android.utils.DistanceUnitPreferences;
import com.miritec.android.utils.ParticipantMap;
import com.miritec.android.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.Locale;

public class NotificationCenterAdapter extends RecyclerView.Adapter<NotificationViewHolder> {
    /**
     * Used for resources, toasts and inflation; package-private so the result receiver can read it
     * too.
     */
    final android.support.v7.app.AppCompatActivity context;
    /**
     * Cursor rows removed from the list, kept ascending; getItemCount subtracts their number and
     * getCursorPosition steps past them. This class only reads and clears it.
     */
    final ArrayList<Integer> hiddenPositions = new ArrayList<>();
    /**
     * Ids with an action in flight; bindCard dims those cards to 0.6 alpha and shows the progress
     * bar, matching showPending.
     */
    private final ArrayList<String> pendingIds = new ArrayList<>();
    /**
     * Ids dismissed during this cursor's lifetime; isHandled treats them like consumed
     * notifications, so a rebind shows them as handled before the cursor data changes.
     */
    private final ArrayList<String> dismissedIds = new ArrayList<>();
    /**
     * Owned by the adapter: swapCursor closes the previous one. It is also shared by
     * getItemViewType and getNotification, which both move it.
     */
    private Cursor cursor;
    /**
     * May be null; callers check before use.
     */
    CardListener listener;

    public NotificationCenterAdapter(android.support.v7.app.AppCompatActivity context) {
        this.context = context;
    }

    /**
     * Builds a message thread from the notification's thread id, circle id and participants,
     * leaving out the current user. With participants A (the current user), B and C, the map holds
     * only B and C, keyed by id.
     */
    MessageThread buildMessageThread(Notification notification) {
        TextUtils.isEmpty(notification.extras.threadId);
        String userId = UserManager.getInstance(context).getUserId();
        ParticipantMap participants = new ParticipantMap<>();
        for (Notification.Participant participant : notification.extras.participants) {
            if (!participant.id.equals(userId)) {
                participants.put(participant.id, new MessageThread.Participant(participant.name));
            }
        }
        return new MessageThread(notification.extras.threadId, notification.circleId, participants);
    }

    /**
     * Binds one card in a fixed order: analytics, reading the row, tagging and showing the card,
     * an early exit for instructional cards, pending and panic styling, the header and buttons for
     * unhandled cards, and finally the type-specific binder.
     */
    private void bindCard(int position, NotificationViewHolder cardHolder) {
        // Positions are reported from 1, so position 0 logs "notifications-1".
        Analytics.trackEvent(String.format(Locale.US, "notifications-%d", position + 1));
        // Reading the notification repositions the shared cursor through getCursorPosition.
        Notification notification = getNotification(position);
        cardHolder.notificationId = notification.id;

        // The holder is stored as the card's tag, so code holding only the card view can reach it
        // with getTag.
        cardHolder.card.setTag(cardHolder);
        cardHolder.card.setVisibility(View.VISIBLE);

        Analytics.trackNotificationType(notification.getNotificationType());

        if (PushNotificationType.TYPE_INSTRUCTIONAL.equals(notification.getNotificationType())) {
            // Instructional cards stop here, before the pending, panic, header and button binding
            // below.
            return;
        }

        // Holders are reused by RecyclerView, so any offset left on the card by an earlier bind is
        // reset.
        cardHolder.card.setTranslationX(0);
        boolean isPending = isPending(notification.id);
        // Derived from pendingIds rather than the holder, so a recycled holder shows the pending
        // state of the notification it now holds.
        cardHolder.card.setAlpha(isPending ? 0.6f : 1.0f);
        cardHolder.progressBar.setVisibility(isPending ? View.VISIBLE : View.GONE);

        // Both branches set both text styles and the indicator, so a holder reused from a panic
        // card loses the panic look and the reverse.
        if (notification.getNotificationType() != PushNotificationType.TYPE_PANIC) {
            cardHolder.panicIndicator.setVisibility(View.GONE);
            cardHolder.nameView.setTextAppearance(context, R.style.TextAppearance_NotificationCard_Name);
            cardHolder.timeView.setTextAppearance(context, R.style.TextAppearance_NotificationCard_Time);
        } else {
            cardHolder.panicIndicator.setVisibility(View.VISIBLE);
            cardHolder.nameView.setTextAppearance(context, R.style.TextAppearance_NotificationCard_Name_Panic);
            cardHolder.timeView.setTextAppearance(context, R.style.TextAppearance_NotificationCard_Time_Panic);
        }

        // Only unhandled cards get the dismiss layer, avatar, name, time and button visibility;
        // handled cards just hide the dismiss layer here.
        if (!isHandled(notification.id, notification.messageStatus)) {
            cardHolder.dismissLayer.setVisibility(View.VISIBLE);

            CircleManager circleManager = CircleManager.getInstance(context);
            FamilyMember member = circleManager.findMember(notification.relevantUserId);
            // The avatar is only set and shown when the member is found in the circle data.
            if (member != null) {
                cardHolder.avatar.setFamilyMember(member);
            }
            // INVISIBLE rather than GONE keeps the avatar's space in the layout when no member is
            // found.
            cardHolder.avatar.setVisibility(member != null ? View.VISIBLE : View.INVISIBLE);
            cardHolder.nameView.setText(notification.relevantUserName);
            // The time view is cleared before the new timestamp is set, since the holder may still
            // show the previous card's time.
            cardHolder.timeView.clear();
            cardHolder.timeView.setTimestamp(notification.created);

            // Only type 4 needs extra binding here: its location view is fed a Location built from
            // the extras.
            int cardType = getCardType(position, notification.getNotificationType());

            switch (cardType) {
                case 4: // location
                    // The provider string only labels the Location; latitude, longitude and
                    // accuracy come from the notification extras.
                    Location loc = new Location("Acme");
                    loc.setLatitude(notification.extras.latitude);
                    loc.setLongitude(notification.extras.longitude);
                    loc.setAccuracy(notification.extras.accuracy);
                    cardHolder.locationView.setLocation(loc);
                    break;
            }

            // Decides which buttons are visible; the per-type binders below set their text and
            // listeners. Types not listed, such as TYPE_MARKETING_MESSAGE, hide both buttons.
            switch (notification.getNotificationType()) {
                case TYPE_LOCATION_SHARING_ON:
                case TYPE_LOCATION_SERVICES_OFF:
                case TYPE_LIST_DELETED:
                case TYPE_MARKETING_ADD_PLACE:
                case TYPE_MARKETING_CREATE_CIRCLE:
                case TYPE_MARKETING_NEW_INVITE:
                case TYPE_MARKETING_ADD_PICTURE:
                case TYPE_NUDGE:
                case TYPE_SHARE_LOCATION_REQUEST:
                case TYPE_USER_LOCATE_FAILED:
                case TYPE_LIST_CREATED:
                case TYPE_CHECKIN:
                case TYPE_GEOFENCE_CREATED:
                case TYPE_USER_LOCATED:
                    cardHolder.primaryButton.setVisibility(View.VISIBLE);
                    cardHolder.secondaryButton.setVisibility(View.GONE);
                    break;
                case TYPE_PENDING_INVITE:
                    cardHolder.primaryButton.setVisibility(View.VISIBLE);
                    FamilyMember currentMember = circleManager.getCurrentMember();
                    // The second button appears only when the current member is known and is an
                    // admin.
                    cardHolder.secondaryButton.setVisibility(currentMember != null && currentMember.isAdmin ? View.VISIBLE : View.GONE);
                    break;
                case TYPE_MESSAGE:
                case TYPE_REQUEST_CHECKIN:
                case TYPE_REMINDER_REMIND:
                case TYPE_REMINDER_COMPLETED:
                case TYPE_NEW_CIRCLE_MEMBER:
                case TYPE_REMINDER_CREATED:
                case TYPE_WELCOME:
                case TYPE_PANIC:
                case TYPE_GEOFENCE_VIOLATION_IN:
                case TYPE_GEOFENCE_VIOLATION_OUT:
                case TYPE_LIST_UPDATED:
                    cardHolder.primaryButton.setVisibility(View.VISIBLE);
                    cardHolder.secondaryButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    cardHolder.primaryButton.setVisibility(View.GONE);
                    cardHolder.secondaryButton.setVisibility(View.GONE);
                    break;
            }
        } else {
            // Handled cards leave button visibility as it was.
            cardHolder.dismissLayer.setVisibility(View.GONE);
        }

        // Runs for handled and unhandled cards alike. Several binders check isHandled themselves,
        // setting the message and buttons only when unhandled but always setting the footer.
        switch (notification.getNotificationType()) {
            case TYPE_MESSAGE:
                bindMessageCard(notification, cardHolder);
                break;
            case TYPE_LOCATION_SHARING_ON:
                bindLocationSharingCard(notification, cardHolder);
                break;
            case TYPE_REQUEST_CHECKIN:
                bindRequestCheckinCard(notification, cardHolder);
                break;
            case TYPE_LOCATION_SERVICES_OFF:
                bindLocationServicesOffCard(notification, cardHolder);
                break;
            case TYPE_PENDING_INVITE:
                bindPendingInviteCard(notification, cardHolder);
                break;
            case TYPE_LIST_DELETED:
                bindListDeletedCard(notification, cardHolder);
                break;
            case TYPE_REMINDER_REMIND:
                bindReminderRemindCard(notification, cardHolder);
                break;
            case TYPE_REMINDER_COMPLETED:
                bindReminderCompletedCard(notification, cardHolder);
                break;
            case TYPE_MARKETING_ADD_PLACE:
                bindMarketingAddPlaceCard(notification, cardHolder);
                break;
            case TYPE_MARKETING_CREATE_CIRCLE:
                bindMarketingCreateCircleCard(notification, cardHolder);
                break;
            case TYPE_MARKETING_NEW_INVITE:
                bindMarketingNewInviteCard(notification, cardHolder);
                break;
            case TYPE_MARKETING_ADD_PICTURE:
                bindMarketingAddPictureCard(notification, cardHolder);
                break;
            case TYPE_MARKETING_MESSAGE:
                bindMarketingMessageCard(notification, cardHolder);
                break;
            case TYPE_NUDGE:
                bindNudgeCard(notification, cardHolder);
                break;
            case TYPE_NEW_CIRCLE_MEMBER:
                bindNewMemberCard(notification, cardHolder);
                break;
            case TYPE_SHARE_LOCATION_REQUEST:
                bindShareLocationRequestCard(notification, cardHolder);
                break;
            case TYPE_USER_LOCATE_FAILED:
                bindLocateFailedCard(notification, cardHolder);
                break;
            case TYPE_LIST_CREATED:
                bindListCreatedCard(notification, cardHolder);
                break;
            case TYPE_REMINDER_CREATED:
                bindReminderCreatedCard(notification, cardHolder);
                break;
            case TYPE_WELCOME:
                bindWelcomeCard(notification, cardHolder);
                break;
            case TYPE_CHECKIN:
                bindCheckinCard(notification, cardHolder);
                break;
            case TYPE_PANIC:
                bindPanicCard(notification, cardHolder);
                break;
            case TYPE_GEOFENCE_CREATED:
                bindGeofenceCreatedCard(notification, cardHolder);
                break;
            case TYPE_USER_LOCATED:
                bindUserLocatedCard(notification, cardHolder);
                break;
            case TYPE_GEOFENCE_VIOLATION_IN:
            case TYPE_GEOFENCE_VIOLATION_OUT:
                bindGeofenceViolationCard(notification, cardHolder);
                break;
            case TYPE_LIST_UPDATED:
                bindListUpdatedCard(notification, cardHolder);
                break;
        }
        // Requests a redraw after all the property changes above.
        cardHolder.card.invalidate();
    }

    /**
     * When unhandled, sets the welcome text and both buttons; the footer is set either way, so
     * handled cards still show it.
     */
    private void bindWelcomeCard(Notification notification, NotificationViewHolder holder) {
        if (!isHandled(notification.id, notification.messageStatus)) {
            holder.messageView.setText(R.string.notification_welcome_text);

            holder.primaryButton.setText(context.getString(R.string.share_location));
            holder.primaryButton.setOnClickListener(new WelcomePrimaryClickListener(this, notification, holder));

            holder.secondaryButton.setText(R.string.notification_action_ok);
            holder.secondaryButton.setOnClickListener(new WelcomeSecondaryClickListener(this, notification));
        }

        holder.footerView.setText(context.getString(R.string.notification_request_checkin_title));
        holder.footerView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nc_card_footer_icon, 0, 0, 0);
    }

    /**
     * Main-thread only, as are all reads and writes of pendingIds.
     */
    boolean isPending(String notificationId) {
        DisplayUtils.checkMainThread();
        return pendingIds.contains(notificationId);
    }

    /**
     * A notification counts as handled when its status is consumed or its id was dismissed
     * locally, even if the cursor has not caught up yet.
     */
    boolean isHandled(String notificationId, Notification.MessageStatus messageStatus) {
        DisplayUtils.checkMainThread();
        return messageStatus == Notification.MessageStatus.consumed || dismissedIds.contains(notificationId);
    }

    /**
     * Returns false and shows a long toast when the member is no longer in the given circle; the
     * toast uses the application context.
     */
    boolean verifyMember(String userId, String circleId) {
        FamilyMember member = CircleManager.getInstance(context).getMember(circleId, userId);
        if (member == null) {
            Toast.makeText(context.getApplicationContext(), R.string.family_member_no_longer_exists, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Fills a message card: participants in the time view, the message text with every kind of
     * link made clickable, and reply and view buttons.
     */
    private void bindMessageCard(Notification notification, NotificationViewHolder holder) {
        holder.timeView.setParticipants(notification.extras.participants, notification.relevantUserId);
        holder.messageView.setText(notification.extras.message);
        Linkify.addLinks(holder.messageView, Linkify.ALL);

        holder.primaryButton.setText(R.string.notification_action_reply);
        holder.primaryButton.setOnClickListener(new MessagePrimaryClickListener(this, notification));

        // With more than one unread message, the "view all" text is formatted with the count (3
        // gives the string with 3 in it); with 1 or fewer, the plain "view" text is used.
        holder.secondaryButton.setText(notification.groupUnreadCount > 1 ? String.format(context.getString(R.string.notification_action_view_all), notification.groupUnreadCount) : context.getString(R.string.notification_action_view));
        holder.secondaryButton.setOnClickListener(new MessageSecondaryClickListener(this, notification));
    }

    /**
     * Returns false and shows a toast when the place or its circle is gone.
     */
    boolean verifyPlace(String placeId, String circleId) {
        Circle circle = CircleManager.getInstance(context).getCircle(circleId);
        // The || short-circuits, so getPlace is only called on a circle that was found.
        if (circle == null || circle.getPlace(placeId) == null) {
            Toast.makeText(context.getApplicationContext(), R.string.place_no_longer_exists, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Formats its message with the active circle's name, not the circle from the notification.
     */
    private void bindNewMemberCard(Notification notification, NotificationViewHolder holder) {
        holder.iconView.setImageResource(R.drawable.ic_nc_invite_action);

        Circle circle = CircleManager.getInstance(context).getActiveCircle();

        holder.messageView.setText(String.format(context.getString(R.string.notification_new_member_text), circle.getName()));

        holder.primaryButton.setText(R.string.notification_action_ok);
        holder.primaryButton.setOnClickListener(new NewMemberPrimaryClickListener(this, notification));

        holder.secondaryButton.setText(R.string.new_member_card_say_hi);
        holder.secondaryButton.setOnClickListener(new NewMemberSecondaryClickListener(this, notification));
    }

    /**
     * The circle is fetched before the isHandled check because the footer, set in both states,
     * also needs its name.
     */
    private void bindShareLocationRequestCard(Notification notification, NotificationViewHolder holder) {
        Circle circle = CircleManager.getInstance(context).getActiveCircle();

        if (!isHandled(notification.id, notification.messageStatus)) {
            holder.iconView.setImageResource(R.drawable.ic_nc_request_location);
            holder.messageView.setText(String.format(context.getString(R.string.notification_share_location_request_text), circle.getName()));

            holder.primaryButton.setText(R.string.notification_action_share);
            holder.primaryButton.setOnClickListener(new ShareLocationRequestPrimaryClickListener(this, notification, holder, circle));
        }

        holder.footerView.setText(String.format(context.getString(R.string.notification_share_location_request_title), circle.getName()));
        holder.footerView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nc_card_footer_request_icon, 0, 0, 0);
    }

    /**
     * Uses the active circle's name in the text and sets only the primary button.
     */
    private void bindLocationSharingCard(Notification notification, NotificationViewHolder holder) {
        Circle circle = CircleManager.getInstance(context).getActiveCircle();
        holder.messageView.setText(String.format(context.getString(R.string.notification_location_sharing_text), circle.getName()));
        holder.primaryButton.setText(R.string.notification_action_ok);
        holder.primaryButton.setOnClickListener(new LocationSharingPrimaryClickListener(this, notification));
    }

    /**
     * Builds an HTML fragment of label, two address lines and formatted accuracy, joined by br
     * tags; Html.fromHtml turns the font and br tags into styled text.
     */
    private void bindCheckinCard(Notification notification, NotificationViewHolder holder) {
        StringBuilder builder = new StringBuilder();
        builder.append("<font color=\"#b1b2b2\">").append(context.getString(R.string.checkin_card_label)).append("</font><br/>");

        builder.append(notification.extras.address1);
        builder.append("<br/>");
        builder.append(notification.extras.address2);
        builder.append("<br/>");

        builder.append("<font color=\"#b1b2b2\">").append(context.getString(R.string.tracking_accuracy)).append(" ")
                .append(DistanceUnitPreferences.formatDistance(context, notification.extras.accuracy)).append("</font>");
        holder.messageView.setText(Html.fromHtml(builder.toString()));

        holder.primaryButton.setText(R.string.notification_action_ok);
        holder.primaryButton.setOnClickListener(new CheckinPrimaryClickListener(this, notification));
    }

    /**
     * Same layout as the check-in card, led by the formatted panic alert with the user's name and
     * a blank line; the second button gets the call text.
     */
    private void bindPanicCard(Notification notification, NotificationViewHolder holder) {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(context.getString(R.string.notification_alert_panic), notification.relevantUserName)).append("<br/><br/>");
        builder.append("<font color=\"#b1b2b2\">").append(context.getString(R.string.longSince)).append("</font><br/>");

        builder.append(notification.extras.address1);
        builder.append("<br/>");
        builder.append(notification.extras.address2);
        builder.append("<br/>");

        builder.append("<font color=\"#b1b2b2\">").append(context.getString(R.string.tracking_accuracy)).append(" ")
                .append(DistanceUnitPreferences.formatDistance(context, notification.extras.accuracy)).append("</font>");
        holder.messageView.setText(Html.fromHtml(builder.toString()));

        holder.primaryButton.setText(R.string.notification_action_ok);
        holder.primaryButton.setOnClickListener(new PanicPrimaryClickListener(this, notification));

        holder.secondaryButton.setText(context.getString(R.string.notification_action_call));
        holder.secondaryButton.setOnClickListener(new PanicSecondaryClickListener(this, notification));
    }

    /**
     * Maps a list position to a cursor row by stepping past hidden rows. With hiddenPositions =
     * [1], list position 0 maps to row 0, position 1 to row 2 and position 2 to row 3. The rows are
     * kept in ascending order, so each is compared with the row reached so far.
     */
    int getCursorPosition(int adapterPosition) {
        int position = adapterPosition;
        for (Integer hiddenPosition : hiddenPositions) {
            // Using <= lets one skipped row push the position onto a later hidden row. With [0,
            // 1], position 0 becomes 1 at the first entry, then 2 at the second.
            if (hiddenPosition <= position) {
                position++;
            }
        }

        return position;
    }

    /**
     * When unhandled, sets the request text and share or later buttons; the footer is always set.
     */
    private void bindRequestCheckinCard(Notification notification, NotificationViewHolder holder) {
        if (!isHandled(notification.id, notification.messageStatus)) {
            holder.messageView.setText(context.getString(R.string.notification_request_checkin_text));
            holder.primaryButton.setText(context.getString(R.string.share_location));
            holder.primaryButton.setOnClickListener(new RequestCheckinPrimaryClickListener(this, notification, holder));

            holder.secondaryButton.setText(context.getString(R.string.maybe_later));
            holder.secondaryButton.setOnClickListener(new RequestCheckinSecondaryClickListener(this, notification));
        }

        holder.footerView.setText(context.getString(R.string.notification_request_checkin_title));
        holder.footerView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nc_card_footer_icon, 0, 0, 0);
    }

    /**
     * Formats the place name into a title line, followed by the two address lines in one font
     * span.
     */
    private void bindGeofenceCreatedCard(Notification notification, NotificationViewHolder holder) {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(context.getString(R.string.geofence_created_title), notification.extras.placeName)).append("<br/>");

        builder.append("<font color=\"#b1b2b2\">");
        builder.append(notification.extras.address1).append("<br/>");
        builder.append(notification.extras.address2);
        builder.append("</font>");
        holder.messageView.setText(Html.fromHtml(builder.toString()));

        holder.primaryButton.setText(R.string.notification_turn_on_alerts);
        holder.primaryButton.setOnClickListener(new GeofenceCreatedPrimaryClickListener(this, notification));
    }

    /**
     * Rebuilds the geofence item from scratch; the container is emptied first because a reused
     * holder may still hold the item from its previous bind.
     */
    private void bindGeofenceViolationCard(Notification notification, NotificationViewHolder holder) {
        holder.geofenceContainer.removeAllViews();

        // Inflated against the container for its layout params but not attached; it is added once
        // filled.
        LinearLayout container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.nc_card_lbl_geofence_item, holder.geofenceContainer, false);

        TextView title = (TextView) container.findViewById(R.id.title);
        TextView time = (TextView) container.findViewById(R.id.time);

        String message;
        // Only TYPE_GEOFENCE_VIOLATION_IN gets the "in" title; any other type in the extras gets
        // the "out" title.
        if (notification.extras.type != PushNotificationType.TYPE_GEOFENCE_VIOLATION_IN) {
            message = context.getString(R.string.geofence_violation_out_title);
        } else {
            message = context.getString(R.string.geofence_violation_in_title);
        }
        title.setText(String.format(message, notification.extras.placeName));
        // The extras timestamp is in seconds; multiplying by 1000L gives milliseconds in long
        // arithmetic, so 1500 becomes 1,500,000 without int overflow.
        time.setText(TimeFormatter.formatTime(context, 1000L * notification.extras.timestamp).toUpperCase(Locale.getDefault()));

        holder.geofenceContainer.addView(container);

        holder.primaryButton.setText(R.string.notification_view_place);
        holder.primaryButton.setOnClickListener(new GeofenceViolationPrimaryClickListener(this, notification));

        holder.secondaryButton.setText(R.string.notification_action_dismiss);
        holder.secondaryButton.setOnClickListener(new GeofenceViolationSecondaryClickListener(this, notification));
    }

    /**
     * Same HTML pattern as the check-in card, with the located text as its label line and an OK
     * button.
     */
    private void bindUserLocatedCard(Notification notification, NotificationViewHolder holder) {
        StringBuilder builder = new StringBuilder();
        builder.append("<font color=\"#b1b2b2\">").append(context.getString(R.string.notification_user_located_text)).append("</font><br/>");

        builder.append(notification.extras.address1);
        builder.append("<br/>");
        builder.append(notification.extras.address2);
        builder.append("<br/>");

        builder.append("<font color=\"#b1b2b2\">").append(context.getString(R.string.tracking_accuracy)).append(" ")
                .append(DistanceUnitPreferences.formatDistance(context, notification.extras.accuracy)).append("</font>");
        holder.messageView.setText(Html.fromHtml(builder.toString()));

        holder.primaryButton.setText(R.string.notification_action_ok);
        holder.primaryButton.setOnClickListener(new UserLocatedPrimaryClickListener(this, notification));
    }

    /**
     * Sets a fixed icon, message and alert button.
     */
    private void bindLocateFailedCard(Notification notification, NotificationViewHolder holder) {
        holder.iconView.setImageResource(R.drawable.dupdated);
        holder.messageView.setText(R.string.notification_alert_locate_failed);
        holder.primaryButton.setText(R.string.notification_action_alert);
        holder.primaryButton.setOnClickListener(new LocateFailedPrimaryClickListener(this, notification));
    }

    private void bindLocationServicesOffCard(Notification notification, NotificationViewHolder holder) {
        holder.messageView.setText(R.string.notification_alert_location_services_off);
        holder.primaryButton.setText(R.string.dontalert_turn_on_location_services_alert);
        // This listener gets only the adapter and no notification.
        holder.primaryButton.setOnClickListener(new LocationServicesOffPrimaryClickListener(this));
    }

    /**
     * Binds a pending-invite card from the notification's own circle, not the active one.
     */
    private void bindPendingInviteCard(Notification notification, NotificationViewHolder holder) {
        CircleManager circleManager = CircleManager.getInstance(context);
        Circle circle = circleManager.getCircle(notification.circleId);
        // With no circle, or no invitee below, returns without touching the card's text, buttons
        // or footer.
        if (circle == null) {
            return;
        }

        FamilyMember invitee = circle.getFamilyMember(notification.relevantUserId);
        if (invitee == null) {
            return;
        }

        if (!isHandled(notification.id, notification.messageStatus)) {

            holder.messageView.setText(String.format(context.getString(R.string.invitation_alert), invitee.getFirstName(), circle.getName()));

            holder.primaryButton.setText(R.string.send_msg_reminder);
            holder.primaryButton.setOnClickListener(new PendingInvitePrimaryClickListener(this, notification, holder, invitee));

            holder.secondaryButton.setText(R.string.dismiss_button);
            holder.secondaryButton.setOnClickListener(new PendingInviteSecondaryClickListener(this, notification));
        }
        // Set in both the handled and unhandled states, with the invitee's first name and the
        // circle name.
        holder.footerView.setText(String.format(context.getString(R.string.pending_member_title), invitee.getFirstName(), circle.getName()));
        holder.footerView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nc_card_footer_error_icon, 0, 0, 0);
    }

    /**
     * A title with the list name, then the created text in a font span, and a view-list button.
     */
    private void bindListCreatedCard(Notification notification, NotificationViewHolder holder) {
        holder.iconView.setImageResource(R.drawable.ic_nc_list);

        StringBuilder builder = new StringBuilder();
        builder.append(String.format(context.getString(R.string.list_created_title), notification.extras.listName)).append("<br/>");

        builder.append("<font color=\"#b1b2b2\">").append(context.getString(R.string.list_created_text)).append("</font>");
        holder.messageView.setText(Html.fromHtml(builder.toString()));

        holder.primaryButton.setText(R.string.notification_view_list);
        holder.primaryButton.setOnClickListener(new ListCreatedPrimaryClickListener(this, notification));
    }

    /**
     * Inflates a label against itemsContainer for its layout params without attaching it; the
     * caller adds it.
     */
    private TextView createTextView(NotificationViewHolder cardHolder, String text) {
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.nc_card_lbl_tv, cardHolder.itemsContainer, false);
        textView.setText(text);
        return textView;
    }

    /**
     * Shows the list name and one label for each nonzero change count, in the order added,
     * modified, completed, deleted. With added 2 and deleted 1, two labels appear; zero or
     * negative counts add none.
     */
    private void bindListUpdatedCard(Notification notification, NotificationViewHolder holder) {
        // Emptied first, so a reused holder does not keep labels from its previous bind.
        holder.itemsContainer.removeAllViews();

        holder.messageView.setText(String.format(context.getString(R.string.list_updated_title), notification.extras.listName));

        String message;

        if (notification.extras.added > 0) {
            // getQuantityString picks the plural form by count, and String.format then puts the
            // same count into it.
            message = String.format(context.getResources().getQuantityString(R.plurals.notification_added, notification.extras.added), notification.extras.added);
            holder.itemsContainer.addView(createTextView(holder, message));
        }
        if (notification.extras.modified > 0) {
            message = String.format(context.getResources().getQuantityString(R.plurals.notification_modified, notification.extras.modified), notification.extras.modified);
            holder.itemsContainer.addView(createTextView(holder, message));
        }
        if (notification.extras.completed > 0) {
            message = String.format(context.getResources().getQuantityString(R.plurals.notification_completed, notification.extras.completed), notification.extras.completed);
            holder.itemsContainer.addView(createTextView(holder, message));
        }
        if (notification.extras.deleted > 0) {
            message = String.format(context.getResources().getQuantityString(R.plurals.notification_deleted, notification.extras.deleted), notification.extras.deleted);
            holder.itemsContainer.addView(createTextView(holder, message));
        }

        holder.primaryButton.setText(R.string.notification_view_list);
        holder.primaryButton.setOnClickListener(new ListUpdatedPrimaryClickListener(this, notification));

        holder.secondaryButton.setText(R.string.notification_action_ok);
        holder.secondaryButton.setOnClickListener(new ListUpdatedSecondaryClickListener(this, notification));
    }

    /**
     * Formats the list name into the message and sets an OK button.
     */
    private void bindListDeletedCard(Notification notification, NotificationViewHolder holder) {
        holder.messageView.setText(String.format(context.getString(R.string.list_deleted_title), notification.extras.listName));

        holder.primaryButton.setText(R.string.notification_action_ok);
        holder.primaryButton.setOnClickListener(new ListDeletedPrimaryClickListener(this, notification));

    }

    private void bindReminderRemindCard(Notification notification, NotificationViewHolder holder) {

        // getString with an argument formats the reminder name into the title.
        holder.messageView.setText(context.getString(R.string.reminder_remind_title, notification.extras.reminderName));

        holder.primaryButton.setText(R.string.notification_view_reminder);
        holder.primaryButton.setOnClickListener(new ReminderRemindPrimaryClickListener(this, notification));

        holder.secondaryButton.setText(R.string.notification_action_ok);
        holder.secondaryButton.setOnClickListener(new ReminderRemindSecondaryClickListener(this, notification));

    }

    private void bindReminderCreatedCard(Notification notification, NotificationViewHolder holder) {
        holder.iconView.setImageResource(R.drawable.ic_nc_reminder);

        holder.messageView.setText(context.getString(R.string.reminder_created_title, notification.extras.reminderName));

        holder.primaryButton.setText(R.string.notification_view_reminder);
        holder.primaryButton.setOnClickListener(new ReminderCreatedPrimaryClickListener(this, notification));

        holder.secondaryButton.setText(R.string.notification_action_ok);
        holder.secondaryButton.setOnClickListener(new ReminderCreatedSecondaryClickListener(this, notification));
    }

    /**
     * Shows the completed title followed by the reminder name struck through. With a 10-character
     * title and the name "Milk", the span covers 10 to 14.
     */
    private void bindReminderCompletedCard(Notification notification, NotificationViewHolder holder) {
        StringBuilder builder = new StringBuilder();
        builder.append(context.getString(R.string.reminder_completed_title));
        int start = builder.length();
        builder.append(notification.extras.reminderName);
        int end = builder.length();

        StrikethroughSpan strikethroughSpan = new StrikethroughSpan();

        // BufferType.SPANNABLE makes getText return a Spannable, which the cast on the next line
        // relies on.
        holder.messageView.setText(builder.toString(), TextView.BufferType.SPANNABLE);
        ((Spannable) holder.messageView.getText()).setSpan(strikethroughSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.primaryButton.setText(R.string.notification_view_reminder);
        holder.primaryButton.setOnClickListener(new ReminderCompletedPrimaryClickListener(this, notification));

        holder.secondaryButton.setText(R.string.notification_action_ok);
        holder.secondaryButton.setOnClickListener(new ReminderCompletedSecondaryClickListener(this, notification));
    }

    /**
     * Replaces the header bound in bindCard with a fixed member's avatar and the sender-name
     * string, then shows the extras message with links. The four marketing binders below reuse it
     * and add their primary button.
     */
    private void bindMarketingMessageCard(Notification notification, NotificationViewHolder holder) {
        CircleManager circleManager = CircleManager.getInstance(context);
        holder.avatar.setFamilyMember(circleManager.findMember("Life360"));
        holder.avatar.setVisibility(View.VISIBLE);
        holder.nameView.setText(context.getString(R.string.notification_card_sender_name));

        holder.messageView.setText(notification.extras.message);
        Linkify.addLinks(holder.messageView, Linkify.ALL);
    }

    /**
     * Each marketing binder calls the shared marketing binding first, then sets its own button
     * text and listener.
     */
    private void bindMarketingAddPlaceCard(Notification notification, NotificationViewHolder holder) {
        bindMarketingMessageCard(notification, holder);
        holder.primaryButton.setText(R.string.marketing_add_place_button);
        holder.primaryButton.setOnClickListener(new MarketingAddPlacePrimaryClickListener(this));
    }

    private void bindMarketingCreateCircleCard(Notification notification, NotificationViewHolder holder) {
        bindMarketingMessageCard(notification, holder);
        holder.primaryButton.setText(R.string.marketing_new_circle_button);
        holder.primaryButton.setOnClickListener(new MarketingCreateCirclePrimaryClickListener(this));
    }

    private void bindMarketingNewInviteCard(Notification notification, NotificationViewHolder holder) {
        bindMarketingMessageCard(notification, holder);
        holder.primaryButton.setText(R.string.marketing_add_member_button);
        holder.primaryButton.setOnClickListener(new MarketingNewInvitePrimaryClickListener(this, notification));
    }

    private void bindMarketingAddPictureCard(Notification notification, NotificationViewHolder holder) {
        bindMarketingMessageCard(notification, holder);
        holder.primaryButton.setText(R.string.marketing_add_picture_button);
        holder.primaryButton.setOnClickListener(new MarketingAddPicturePrimaryClickListener(this, notification));
    }

    /**
     * Like the marketing binding without linkify; the button text comes straight from the extras.
     */
    private void bindNudgeCard(Notification notification, NotificationViewHolder holder) {
        CircleManager circleManager = CircleManager.getInstance(context);
        holder.avatar.setFamilyMember(circleManager.findMember("Life360"));
        holder.avatar.setVisibility(View.VISIBLE);
        holder.nameView.setText(context.getString(R.string.notification_card_sender_name));

        holder.messageView.setText(notification.extras.message);
        holder.primaryButton.setText(notification.extras.deepLinkActionCopy);
        holder.primaryButton.setOnClickListener(new NudgePrimaryClickListener(this, notification));
    }

    @Override
    public int getItemCount() {
        // Hidden rows are subtracted, so 10 rows with 2 hidden give 8. A null cursor gives 0.
        return cursor == null ? 0 : cursor.getCount() - hiddenPositions.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Moves the shared cursor only when it is not already on the row, then reads the type from
        // it.
        int cursorPos = getCursorPosition(position);
        if (cursor.getPosition() != cursorPos) {
            cursor.moveToPosition(cursorPos);
        }

        PushNotificationType type = Notification.getType(cursor);
        return getCardType(cursorPos, type);
    }

    /**
     * Maps a notification type to the view types 0 to 6 used by createCardHolder; unlisted types
     * give -1. The position argument is not used. TYPE_CIRCLE_INVITE maps to 2 but has no binder
     * in bindCard.
     */
    public int getCardType(int position, PushNotificationType type) {
        switch (type) {
            case TYPE_INSTRUCTIONAL:
                // instructional
                return 0;
            case TYPE_MESSAGE:
            case TYPE_LOCATION_SHARING_ON:
            case TYPE_REQUEST_CHECKIN:
            case TYPE_LOCATION_SERVICES_OFF:
            case TYPE_PENDING_INVITE:
            case TYPE_LIST_DELETED:
            case TYPE_REMINDER_REMIND:
            case TYPE_REMINDER_COMPLETED:
            case TYPE_MARKETING_ADD_PLACE:
            case TYPE_MARKETING_CREATE_CIRCLE:
            case TYPE_MARKETING_NEW_INVITE:
            case TYPE_MARKETING_ADD_PICTURE:
            case TYPE_MARKETING_MESSAGE:
            case TYPE_NUDGE:
                // message
                return 1;
            case TYPE_LIST_CREATED:
            case TYPE_REMINDER_CREATED:
            case TYPE_SHARE_LOCATION_REQUEST:
            case TYPE_NEW_CIRCLE_MEMBER:
            case TYPE_USER_LOCATE_FAILED:
            case TYPE_CIRCLE_INVITE:
                // actionable
                return 2;
            case TYPE_WELCOME:
                // welcome
                return 3;
            case TYPE_CHECKIN:
            case TYPE_PANIC:
            case TYPE_GEOFENCE_CREATED:
            case TYPE_USER_LOCATED:
                // location
                return 4;
            case TYPE_GEOFENCE_VIOLATION_IN:
            case TYPE_GEOFENCE_VIOLATION_OUT:
                // geofence
                return 5;
            case TYPE_LIST_UPDATED:
                // list
                return 6;
            default:
                // default
                return -1;
        }
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardHolder(parent, viewType);
    }

    /**
     * Closes the previous cursor, then clears the hidden rows and both id lists, since they refer
     * to the old data. A null cursor leaves the adapter empty.
     */
    public void swapCursor(Cursor cursor) {
        if (this.cursor != null) {
            this.cursor.close();
        }
        this.cursor = cursor;
        hiddenPositions.clear();
        pendingIds.clear();
        dismissedIds.clear();
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        bindCardAt(holder, position);
    }

    /**
     * Public wrapper for binding a holder at a list position.
     */
    public void bindCardAt(NotificationViewHolder holder, int position) {
        bindCard(position, holder);
    }

    public void setListener(CardListener listener) {
        this.listener = listener;
    }

    /**
     * Dims the card and shows progress right away, and records the id so a later rebind keeps that
     * state.
     */
    public void showPending(String id, NotificationViewHolder holder) {
        DisplayUtils.checkMainThread();

        holder.card.setAlpha(.6f);
        holder.progressBar.setVisibility(View.VISIBLE);
        pendingIds.add(id);
    }

    /**
     * The id leaves pendingIds whenever it is present; the views are restored only if the holder
     * still shows that id, because a recycled holder may now belong to another notification.
     */
    public void clearPending(String id, NotificationViewHolder holder) {
        DisplayUtils.checkMainThread();

        if (isPending(id)) {
            if (id.equals(holder.notificationId)) {
                holder.progressBar.setVisibility(View.GONE);
                holder.card.setAlpha(1);
            }
            pendingIds.remove(id);
        }
    }

    /**
     * Type 0 uses the instructional layout and every other type the standard card layout; 0 and 1
     * share BasicViewHolder.
     */
    public NotificationViewHolder createCardHolder(ViewGroup container, int viewType) {
        int viewId = R.layout.nc_card;
        if (viewType == 0) {
            viewId = R.layout.nc_instructional_card;
        }
        final View view = LayoutInflater.from(container.getContext()).inflate(viewId, container, false);

        NotificationViewHolder holder = null;
        switch (viewType) {
            case 0: // instructional
            case 1: // message
                holder = new BasicViewHolder(view);
                break;
            case 2: // actionable
                holder = new ActionViewHolder(view);
                break;
            case 3: // welcome
                holder = new WelcomeViewHolder(view);
                break;
            case 4: // location
                holder = new LocationViewHolder(view);
                break;
            case 5: // geofence
                holder = new GeofenceViewHolder(view);
                break;
            case 6: // list
                holder = new ListViewHolder(view);
        }
        return holder;
    }

    /**
     * When the holder still shows this id, collapses the dismiss layer over 300 ms and fades it
     * out. In every case the id moves from pending to dismissed, so later binds show the card as
     * handled.
     */
    public void animateDismiss(final String id, final NotificationViewHolder cardHolder) {
        DisplayUtils.checkMainThread();

        if (id.equals(cardHolder.notificationId)) {

            final FrameLayout.LayoutParams footerParams = (FrameLayout.LayoutParams) cardHolder.dismissLayer.getLayoutParams();
            final int origFooterHeight = footerParams.height;
            // Pins the layer's height to its current measured pixels so the animator below has a
            // fixed starting value.
            footerParams.height = cardHolder.dismissLayer.getHeight();
            cardHolder.dismissLayer.setLayoutParams(footerParams);

            final RecyclerView.LayoutParams cardLayoutParams = (RecyclerView.LayoutParams) cardHolder.card.getLayoutParams();
            // The original card and footer heights go to the end listener so it can restore them.
            final int origCardHeight = cardLayoutParams.height;
            final int targetHeight = cardHolder.cardBody.getHeight();

            final AnimatorSet cardBodyAnimator = new AnimatorSet();

            // Animates the footer from its current height to the card body's height, for example
            // from 300 to 180 pixels.
            final ValueAnimator footerHeightAnimator = ValueAnimator.ofInt(footerParams.height, targetHeight);
            footerHeightAnimator.addUpdateListener(new DismissHeightUpdateListener(this, id, cardHolder, cardLayoutParams, cardBodyAnimator));

            cardBodyAnimator.addListener(new DismissAnimatorListener(this, id, cardHolder, footerParams, origFooterHeight, cardLayoutParams, origCardHeight));
            cardBodyAnimator.playTogether(
                    // animate the footer reduction
                    footerHeightAnimator,
                    // animate the footer
                    ObjectAnimator.ofFloat(cardHolder.dismissLayer, "alpha", 1, 0),
                    // prevent from fading
                    ObjectAnimator.ofFloat(cardHolder.card, "alpha", 1)
            );
            cardBodyAnimator.setDuration(300).start();
        }

        // Done even when the holder was recycled, so the bookkeeping follows the id rather than
        // the view.
        pendingIds.remove(id);
        dismissedIds.add(id);
    }

    public void dismissDelayed(final int position) {
        DisplayUtils.checkMainThread();
        // The Handler belongs to the calling thread, so the dismiss runs there after the current
        // message finishes.
        new Handler().post(new DelayedDismissRunnable(this, position));
    }

    /**
     * Maps the list position to a cursor row, moves the shared cursor only if needed, and builds
     * the Notification from the current row.
     */
    public Notification getNotification(int position) {
        int cursorPos = getCursorPosition(position);
        if (cursor.getPosition() != cursorPos) {
            cursor.moveToPosition(cursorPos);
        }

        return new Notification(cursor);
    }

}
