/*
 * Holds one circle as read from server JSON, with its member list, subscription features and, once
 * attached, its places. fromJson builds the object through the API client's converter and then
 * rereads the members one by one with FamilyMember.fromJson; the copy constructor and
 * makeShallowCopy share copyFields for the plain fields and differ in how members and places are
 * copied. save and setAdminMember push changes with a PUT through send, which throws ApiException
 * on any failure. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.miritec.android.models.gson;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;
import com.miritec.android.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circle: its members, its places (fetched apart and attached with setPlaces) and its
 * subscription features.
 */
public class Circle implements Parcelable {
    private static final String LOG_TAG = "Circle";
    private static final String CIRCLE_URL = "https://api.example/v3/circles/%s";
    private static final String ADMIN_URL = "https://api.example/v3/circles/%s/members/%s/admin";

    public enum Type {
        BASIC,
        CAREGIVERS,
        TEMPORARY,
        EXTENDED
    }

    /**
     * The circle's subscription.
     */
    public static class Features {
        public boolean premium;
        public boolean active;
        public int locationUpdatesLeft;
        public String priceMonth;
        public String priceYear;
    }

    private String id;
    private String name;
    private Type type = Type.BASIC;
    private String color;
    private long createdAt;
    private int memberCount;
    private int unreadNotifications;
    private int unreadMessages;
    private List<FamilyMember> members = new ArrayList<FamilyMember>();
    /**
     * Starts non-null, but the getters and writeToParcel still check for null in case the
     * converter in fromJson leaves it unset.
     */
    private Features features = new Features();
    /**
     * Null means not attached yet; getPlaces hides that behind an empty Places, while
     * hasPlacesData tells the two cases apart.
     */
    private Places places;

    public Circle() {
    }

    /**
     * Deep copy: members and places are copied too.
     */
    public Circle(Circle other) {
        // copyFields copies the features value by value into this object's own Features, so the
        // copy never shares it with the source.
        copyFields(other, this);
        for (FamilyMember member : other.getFamilyMembers()) {
            members.add(new FamilyMember(member));
        }
        places = other.places == null ? null : new Places(other.places);
    }

    /**
     * Same circle fields and places, members reduced to FamilyMember.makeShallowCopy.
     */
    public static Circle makeShallowCopy(Circle other) {
        Circle circle = new Circle();
        copyFields(other, circle);
        for (FamilyMember member : other.getFamilyMembers()) {
            circle.members.add(FamilyMember.makeShallowCopy(member));
        }
        // The Places object is shared, not copied, so a change through either circle shows in
        // both.
        circle.places = other.places;
        return circle;
    }

    private static void copyFields(Circle from, Circle to) {
        to.id = from.id;
        to.name = from.name;
        to.type = from.type;
        to.color = from.color;
        to.createdAt = from.createdAt;
        to.memberCount = from.memberCount;
        to.unreadNotifications = from.unreadNotifications;
        to.unreadMessages = from.unreadMessages;
        // When the source has no features the target keeps its own, which for a new circle are the
        // defaults.
        if (from.features != null) {
            to.features.premium = from.features.premium;
            to.features.active = from.features.active;
            to.features.locationUpdatesLeft = from.features.locationUpdatesLeft;
            to.features.priceMonth = from.features.priceMonth;
            to.features.priceYear = from.features.priceYear;
        }
    }

    /**
     * A circle from its server JSON; members are read with FamilyMember.fromJson. Null when the
     * JSON doesn't make a circle.
     */
    public static Circle fromJson(JSONObject json) {
        try {
            Circle circle = ApiClient.getInstance().fromJson(json.toString(), Circle.class);
            JSONArray array = json.optJSONArray("members");
            // Members are replaced by the ones read below, whatever the converter put in the list.
            circle.members = new ArrayList<FamilyMember>();
            // A missing members array gives an empty list, which isEmpty and isInitialized treat
            // as not loaded.
            for (int i = 0; array != null && i < array.length(); i++) {
                circle.members.add(FamilyMember.fromJson(array.getJSONObject(i).toString()));
            }
            return circle;
        } catch (RuntimeException | JSONException e) {
            Logger.log(LOG_TAG, "Cannot read circle", e);
            return null;
        }
    }

    public static boolean isEmpty(Circle circle) {
        return circle == null || TextUtils.isEmpty(circle.id) || circle.getFamilyMembers().isEmpty();
    }

    /**
     * Whether the members have been loaded.
     */
    public boolean isInitialized() {
        return !getFamilyMembers().isEmpty();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type == null ? Type.BASIC : type;
    }

    /**
     * The colour as an ARGB int; white when none or unreadable.
     */
    public int getColorAsInt() {
        if (TextUtils.isEmpty(color)) {
            return Color.WHITE;
        }
        try {
            // A colour stored without the leading hash gets one, e.g. "ff0000" becomes "#ff0000"
            // (red); a string that parseColor rejects gives white.
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return Color.WHITE;
        }
    }

    public int getUnreadNotifications() {
        return unreadNotifications;
    }

    public int getMemberCount() {
        // Uses the server's count until members are loaded, then the size of the list.
        return members == null || members.isEmpty() ? memberCount : members.size();
    }

    public boolean isPremium() {
        return features != null && features.premium;
    }

    public boolean isActivated() {
        return features != null && features.active;
    }

    public List<FamilyMember> getFamilyMembers() {
        if (members == null) {
            members = new ArrayList<FamilyMember>();
        }
        return members;
    }

    public FamilyMember getFamilyMember(String memberId) {
        for (FamilyMember member : getFamilyMembers()) {
            if (member.getId() != null && member.getId().equals(memberId)) {
                return member;
            }
        }
        return null;
    }

    public boolean hasFamilyMember(String memberId) {
        return getFamilyMember(memberId) != null;
    }

    /**
     * Whether anyone besides the user belongs to the circle.
     */
    public boolean hasInvitedFamilyMembers() {
        // Pending invitees are in the list too, so they also count as someone besides the user.
        return getFamilyMembers().size() > 1;
    }

    public void addFamilyMember(FamilyMember member) {
        getFamilyMembers().add(member);
    }

    public void addOrUpdateFamilyMember(FamilyMember member) {
        List<FamilyMember> list = getFamilyMembers();
        for (int i = 0; i < list.size(); i++) {
            // Members without an id never match, so adding one always appends.
            if (list.get(i).getId() != null && list.get(i).getId().equals(member.getId())) {
                list.set(i, member);
                return;
            }
        }
        list.add(member);
    }

    /**
     * Replaces the member with the same id; a member not in the circle is not added.
     */
    public void updateFamilyMember(FamilyMember member) {
        if (hasFamilyMember(member.getId())) {
            addOrUpdateFamilyMember(member);
        }
    }

    /**
     * Members whose invite is still pending.
     */
    public int getPendingCount() {
        int count = 0;
        for (FamilyMember member : getFamilyMembers()) {
            if (member.features != null && member.features.pendingInvite) {
                count++;
            }
        }
        return count;
    }

    /**
     * When the latest pending invite was sent (its member's createdAt), ms; 0 with none.
     */
    public long mostRecentInviteTimeMillis() {
        long latest = 0;
        for (FamilyMember member : getFamilyMembers()) {
            if (member.features != null && member.features.pendingInvite) {
                // createdAt is in seconds, hence the factor 1000: 90 s becomes 90,000 ms; the long
                // literal keeps the product from overflowing an int.
                latest = Math.max(latest, member.createdAt * 1000L);
            }
        }
        return latest;
    }

    /**
     * Orders the members by their position, then by name.
     */
    public void sortFamily() {
        Collections.sort(getFamilyMembers(), new Comparator<FamilyMember>() {
            @Override
            public int compare(FamilyMember a, FamilyMember b) {
                // Lower position first; equal positions fall back to the full name ignoring case,
                // and String.valueOf turns a null name into "null" so it still compares.
                if (a.position != b.position) {
                    return a.position < b.position ? -1 : 1;
                }
                return String.valueOf(a.getFullName()).compareToIgnoreCase(String.valueOf(b.getFullName()));
            }
        });
    }

    public boolean hasPlacesData() {
        return places != null;
    }

    /**
     * The circle's places; empty until they are attached.
     */
    public Places getPlaces() {
        return places == null ? new Places() : places;
    }

    public void setPlaces(Places places) {
        this.places = places;
    }

    public Place getPlace(String placeId) {
        return places == null ? null : places.getById(placeId);
    }

    /**
     * Saves the circle's name to the server.
     */
    public void save(Context context) throws ApiException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        send(context, String.format(CIRCLE_URL, id), params);
    }

    /**
     * Makes the member an admin of the circle, or takes it away, on the server and here.
     */
    public void setAdminMember(Context context, String memberId, boolean isAdmin) throws ApiException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("isAdmin", isAdmin ? "1" : "0");
        // Server first: the local flag changes only after the PUT succeeds, because send throws
        // otherwise.
        send(context, String.format(ADMIN_URL, id, memberId), params);
        FamilyMember member = getFamilyMember(memberId);
        if (member != null) {
            member.isAdmin = isAdmin;
        }
    }

    /**
     * Transport and JSON failures become an ApiException built from the context; a non-success
     * status becomes one carrying the status code and the server's message.
     */
    private static void send(Context context, String url, Map<String, String> params) throws ApiException {
        ApiResponse response;
        try {
            response = ApiClient.put(context, url, params);
        } catch (IOException e) {
            throw new ApiException(context, e);
        } catch (JSONException e) {
            throw new ApiException(context, e);
        }
        if (!HttpStatusUtils.isSuccess(response.statusCode)) {
            throw new ApiException(response.statusCode, response.message);
        }
    }

    /**
     * Same circle fields; members and places are compared by the callers.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Circle)) {
            return false;
        }
        Circle other = (Circle) o;
        // createdAt, the counts, locationUpdatesLeft and the prices are not compared, so circles
        // differing only there are equal.
        return TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name)
                && getType() == other.getType() && TextUtils.equals(color, other.color)
                && isPremium() == other.isPremium() && isActivated() == other.isActivated();
    }

    @Override
    public int hashCode() {
        // Uses only the id, which equals also compares, so equal circles always share a hash.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "Circle{id=" + id + " name=" + name + " members=" + getFamilyMembers().size() + "}";
    }

    protected Circle(Parcel in) {
        id = in.readString();
        name = in.readString();
        // valueOf throws on an unknown name; writeToParcel writes getType(), never null, so
        // parcels written by this class read back.
        type = Type.valueOf(in.readString());
        color = in.readString();
        createdAt = in.readLong();
        memberCount = in.readInt();
        unreadNotifications = in.readInt();
        unreadMessages = in.readInt();
        // Written as 1 or 0 and read back by comparing with zero; a circle parcelled without
        // features comes back with default-valued features rather than null.
        features.premium = in.readInt() > 0;
        features.active = in.readInt() > 0;
        features.locationUpdatesLeft = in.readInt();
        features.priceMonth = in.readString();
        features.priceYear = in.readString();
        // Fills the list already created by the field initializer.
        in.readTypedList(members, FamilyMember.CREATOR);
        // Places are read with their own class loader, as nested parcelables need one.
        places = in.readParcelable(Places.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out in exactly the order the Parcel constructor reads them; adding a field
        // means changing both together.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(getType().name());
        dest.writeString(color);
        dest.writeLong(createdAt);
        dest.writeInt(memberCount);
        dest.writeInt(unreadNotifications);
        dest.writeInt(unreadMessages);
        dest.writeInt(isPremium() ? 1 : 0);
        dest.writeInt(isActivated() ? 1 : 0);
        dest.writeInt(features == null ? 0 : features.locationUpdatesLeft);
        dest.writeString(features == null ? null : features.priceMonth);
        dest.writeString(features == null ? null : features.priceYear);
        dest.writeTypedList(getFamilyMembers());
        dest.writeParcelable(places, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Circle> CREATOR = new Parcelable.Creator<Circle>() {
        @Override
        public Circle createFromParcel(Parcel in) {
            return new Circle(in);
        }

        @Override
        public Circle[] newArray(int size) {
            return new Circle[size];
        }
    };
}
