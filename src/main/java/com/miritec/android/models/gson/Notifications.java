/*
 * Holds a list of Notification objects filled from JSON under the "notifications" key, and can be
 * parcelled. The copy constructors, clone, append and prepend all build new Notification objects,
 * so two Notifications instances never share elements. BASE_URL is a format string that takes one
 * circle identifier.
 */
package com.miritec.android.models.gson;

import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.json.annotations.JsonField;

import java.util.ArrayList;
import java.util.List;

public class Notifications implements Parcelable, Cloneable {
    public static final String BASE_URL = "https://api.example/v3/notifications/circles/%s";

    @JsonField(value = "notifications")
    private final ArrayList<Notification> mNotifications;

    public Notifications() {
        this.mNotifications = new ArrayList<>();
    }

    public Notifications(Parcel in) {
        // readArrayList returns a new list built from what writeToParcel wrote, loading elements
        // with Notification's class loader.
        mNotifications = in.readArrayList(Notification.class.getClassLoader());
    }

    /**
     * Makes a deep copy: each element is rebuilt through Notification's copy constructor, not
     * shared.
     */
    public Notifications(Notifications notifications) {
        mNotifications = new ArrayList<>(notifications.mNotifications.size());
        for (Notification notification : notifications.mNotifications) {
//noinspection ObjectAllocationInLoop
            mNotifications.add(new Notification(notification));
        }
    }

    public Notifications(List<Notification> notifications) {
        mNotifications = new ArrayList<>(notifications.size());
        for (Notification notification : notifications) {
//noinspection ObjectAllocationInLoop
            mNotifications.add(new Notification(notification));
        }
    }

    public List<Notification> getNotificationList() {
        // Returns a fresh empty list when there are no notifications. Otherwise it returns the
        // live internal list, so a caller that changes it also changes this object.
        return (mNotifications == null || mNotifications.size() == 0) ? new ArrayList<Notification>(0) : mNotifications;
    }

    /**
     * The argument is cloned first, so the appended elements are copies and later changes to the
     * source do not show up here. An empty source adds nothing.
     */
    public void append(Notifications notifications) {
        mNotifications.addAll(notifications.clone().getNotificationList());
    }

    public void prepend(Notifications notifications) {
        // Inserts the copied notifications at index 0, keeping their order. For an existing list
        // [C] and a source [A, B], the result is [A, B, C].
        mNotifications.addAll(0,notifications.clone().getNotificationList());
    }

    @Override
    public Notifications clone() {
        return new Notifications(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mNotifications);
    }

    public static final Parcelable.Creator<Notifications> CREATOR = new Parcelable.Creator<Notifications>() {

        @Override
        public Notifications createFromParcel(Parcel in) {
            return new Notifications(in);
        }

        @Override
        public Notifications[] newArray(int size) {
            return new Notifications[size];
        }

    };
}
