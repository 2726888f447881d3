/*
 * Holds one circle's details and moves them between three forms: Gson JSON, an Android Parcel, and
 * fields set through the setters. fromJsonList sends each non-null array element through fromJson.
 * fromJson starts from the constructor defaults and overwrites only the keys that are present and
 * not JsonNull, so any missing key keeps its default. Member entries are parsed with
 * BProjectFamilyMember.fromJson, and toJson writes them back with BProjectFamilyMember.toJson.
 * writeToParcel and the Parcel constructor must write and read the same fields in the same order.
 * equals and hashCode both cover all twelve instance fields.
 */
package com.miritec.android.samsung.watch;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miritec.android.models.gson.Circle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BProjectCircle implements Parcelable {


    /**
     * Tag string for logging reports.
     */
    private static final String TAG = BProjectCircle.class.getSimpleName();

    /**
     * Member list. clearMembers replaces it with a new list, and setFamilyMembers stores the
     * caller's own list. toJson, equals and hashCode accept a null list, but addMember does not.
     */
    private List<BProjectFamilyMember> familyMembers;
    private String circleId;
    private String circleName;
    /**
     * Must be non-null before toJson or writeToParcel is called, because both call name() on it.
     */
    private Circle.Type type;
    private String color;
    /**
     * Kept separately from familyMembers. addMember and clearMembers do not update it, so it can
     * differ from the list size.
     */
    private int memberCount;
    private int unreadMessages;
    private boolean active;
    private boolean premium;
    private int locationUpdatesLeft;
    private double priceMonth;
    private double priceYear;

    /**
     * Default constructor for the BProjectCircle object.
     */
    public BProjectCircle() {
        // fromJson relies on these defaults for every key the JSON leaves out. For example, the
        // default prices stay 5.0 and 50.0 when there is no "features" object.
        super();

        // Initialize properties.
        familyMembers = new ArrayList<BProjectFamilyMember>();
        circleId = null;
        circleName = null;
        type = Circle.Type.BASIC;
        color = "ffffff";
        memberCount = 1;
        unreadMessages = 0;
        active = false;
        premium = false;
        locationUpdatesLeft = 0;
        priceMonth = 5.0d;
        priceYear = 50.0d;
    }


    /**
     * Construct object from parcel.
     *
     * @param parcel Parcel containing object details.
     */
    public BProjectCircle(Parcel parcel) {
        super();
        // The same defaults are set again here. readTypedList below needs this non-null list to
        // fill.
        familyMembers = new ArrayList<BProjectFamilyMember>();
        circleId = null;
        circleName = null;
        type = Circle.Type.BASIC;
        color = "ffffff";
        memberCount = 1;
        unreadMessages = 0;
        active = false;
        premium = false;
        locationUpdatesLeft = 0;
        priceMonth = 5.0d;
        priceYear = 50.0d;

        // This read order mirrors writeToParcel exactly: id, name, type, color, two counts,
        // members, active, premium, updates, monthly price, yearly price. Any change on one side
        // shifts every value read after it.
        circleId = parcel.readString();
        circleName = parcel.readString();
        // valueOf throws IllegalArgumentException for a name that is not a constant. writeToParcel
        // writes type.name(), so a value written by this class reads back correctly.
        type = Circle.Type.valueOf(parcel.readString());
        color = parcel.readString();
        memberCount = parcel.readInt();
        unreadMessages = parcel.readInt();
        parcel.readTypedList(familyMembers, BProjectFamilyMember.CREATOR);
        // Any positive int counts as true; writeToParcel writes only 1 or 0.
        boolean isActive = parcel.readInt() > 0;
        active = isActive;
        boolean isPremium = parcel.readInt() > 0;
        premium = isPremium;
        locationUpdatesLeft = parcel.readInt();
        priceMonth = parcel.readDouble();
        priceYear = parcel.readDouble();
    }

    /**
     * Convert a BProjectCircle object to JSON.
     *
     * @param circleObject BProjectCircle to convert.
     * @return JSON object containing BProjectCircle object details.
     */
    public static JsonObject toJson(BProjectCircle circleObject) {

        // Validate.
        if (circleObject == null) {
            // A null input gives null rather than an empty object, so callers must check the
            // result.
            return null;
        }

        // Begin building JSON object.
        JsonObject jsonObject = new JsonObject();

        // Add properties.
        jsonObject.addProperty("id", circleObject.circleId);
        // Gson stores a null string as JsonNull, and fromJson skips JsonNull values. A null name
        // therefore reads back as null.
        jsonObject.addProperty("name", circleObject.circleName);
        // name() gives the constant's exact spelling, which setTypeFromString accepts after
        // trimming and upper-casing.
        jsonObject.addProperty("type", circleObject.type.name());
        jsonObject.addProperty("color", circleObject.color);
        jsonObject.addProperty("memberCount", circleObject.memberCount);
        jsonObject.addProperty("unreadMessages", circleObject.unreadMessages);

        // Add list of BProjectFamilyMember objects.
        JsonArray jsonMembers = new JsonArray();
        // A null list still produces an empty "members" array, so the key is never left out.
        if (circleObject.familyMembers != null) {
            for (BProjectFamilyMember currentFamilyMember : circleObject.familyMembers) {
                JsonObject memberObject = BProjectFamilyMember.toJson(currentFamilyMember);
                // BProjectFamilyMember.toJson returns null only for a null entry, so null entries
                // in the list are dropped from the array.
                if (memberObject != null) {
                    jsonMembers.add(memberObject);
                }
            }
        }
        jsonObject.add("members", jsonMembers);

        // Add features.
        JsonObject featuresObject = new JsonObject();
        featuresObject.addProperty("premium", circleObject.premium);
        featuresObject.addProperty("locationUpdatesLeft", circleObject.locationUpdatesLeft);
        featuresObject.addProperty("priceMonth", circleObject.priceMonth);
        featuresObject.addProperty("priceYear", circleObject.priceYear);
        featuresObject.addProperty("active", circleObject.active);
        // The five feature values are nested under "features", not placed at the top level;
        // fromJson reads them from that same nested object.
        jsonObject.add("features", featuresObject);

        return jsonObject;
    }

    /**
     * Convert JSON object to BProjectCircle object.
     *
     * @param jsonObject JSON object to convert.
     * @return BProjectCircle object derived from JSON object.
     */
    private static BProjectCircle fromJson(JsonObject jsonObject) {

        // Declare.
        BProjectCircle circle;

        // Validate.
        if (jsonObject == null) {
            // A null or JsonNull input yields null after logging; fromJsonList is the public path
            // into this method.
            Log.e(TAG, "jsonObject == null");
            return null;
        } else if (jsonObject.isJsonNull()) {
            Log.e(TAG, "jsonObject is JsonNull");
            return null;
        }

        // Begin building new BProjectCircle object.
        circle = new BProjectCircle();

        // Parse circle ID.
        if (jsonObject.has("id")) {
            // Each key below is applied only when present and not JsonNull. For example,
            // {"name":"A"} yields id null, type BASIC, color ffffff and memberCount 1.
            if (!jsonObject.get("id").isJsonNull()) {
                String parsedId = jsonObject.get("id").getAsString();
                Log.i(TAG, "parsedId:" + parsedId);
                circle.setCircleId(parsedId);
            }
        }

        // Parse circle name.
        if (jsonObject.has("name")) {
            if (!jsonObject.get("name").isJsonNull()) {
                String parsedName = jsonObject.get("name").getAsString();
                Log.i(TAG, "parsedName:" + parsedName);
                circle.setCircleName(parsedName);
            }
        }

        // Parse circle type.
        if (jsonObject.has("type")) {
            if (!jsonObject.get("type").isJsonNull()) {
                String parsedType = jsonObject.get("type").getAsString();
                Log.i(TAG, "parsedType:" + parsedType);
                // Input is trimmed and upper-cased with the English locale, so " basic " becomes
                // BASIC. An unknown name throws IllegalArgumentException out of fromJson and
                // fromJsonList.
                circle.setTypeFromString(parsedType);
            }
        }

        // Parse circle color.
        if (jsonObject.has("color")) {
            if (!jsonObject.get("color").isJsonNull()) {
                String parsedColor = jsonObject.get("color").getAsString();
                if (parsedColor != null) {
                    circle.setColor(parsedColor);
                }
            }
        }

        // Parse circle member count.
        if (jsonObject.has("memberCount")) {
            if (!jsonObject.get("memberCount").isJsonNull()) {
                // getAsInt also parses a numeric string such as "3", but a non-numeric string
                // throws NumberFormatException.
                int parsedMemberCount = jsonObject.get("memberCount").getAsInt();
                Log.i(TAG, "parsedMemberCount:" + parsedMemberCount);
                circle.setMemberCount(parsedMemberCount);
            }
        }

        // Parse circle unread messages.
        if (jsonObject.has("unreadMessages")) {
            if (!jsonObject.get("unreadMessages").isJsonNull()) {
                int parsedUnreadMessages = jsonObject.get("unreadMessages").getAsInt();
                Log.i(TAG, "parsedUnreadMessages:" + parsedUnreadMessages);
                circle.setUnreadMessages(parsedUnreadMessages);
            }
        }

        // Parse circle member list.
        if (jsonObject.has("members")) {

            // Check against JsonNull.
            if (!jsonObject.get("members").isJsonNull()) {

                // Force clear members.
                circle.clearMembers();

                // Get JSON array.
                JsonArray jsonMembers = jsonObject.get("members").getAsJsonArray();
                // Every element must be a JSON object; a JsonNull or primitive element makes
                // getAsJsonObject throw IllegalStateException.
                for (int i = 0; i < jsonMembers.size(); i++) {

                    // Parse member.
                    BProjectFamilyMember parsedMember =
                            BProjectFamilyMember.fromJson(jsonMembers.get(i).getAsJsonObject());
                    Log.i(TAG, "circle family member:" + parsedMember);
                    // BProjectFamilyMember.fromJson returns null when the entry lacks an id or a
                    // name. Such entries are skipped, so the list can end up shorter than
                    // memberCount.
                    if (parsedMember != null) {
                        circle.addMember(parsedMember);
                    }
                }
            }
        }

        // Parse circle feature details.
        if (jsonObject.has("features")) {

            // Validate against JsonNull.
            if (jsonObject.get("features").isJsonNull()) {
                // A JsonNull "features" is only logged, so premium, active, updates and both
                // prices keep their defaults.
                Log.e(TAG, "features is JsonNull");
            } else {

                // Possible parse candidates.
                JsonObject featuresObject = jsonObject.get("features").getAsJsonObject();
                if (featuresObject.has("active")) {
                    Log.i(TAG, "has: active");
                    if (!featuresObject.get("active").isJsonNull()) {
                        // Gson reads a string primitive with Boolean.parseBoolean, so "true" gives
                        // true and a numeric 1 gives false.
                        boolean parsedIsActive =
                                featuresObject.get("active").getAsBoolean();
                        Log.i(TAG, "parsedIsActive:" + parsedIsActive);
                        circle.setActive(parsedIsActive);
                    }
                }
                if (featuresObject.has("premium")) {
                    Log.i(TAG, "has: premium");
                    if (!featuresObject.get("premium").isJsonNull()) {
                        boolean parsedPremium =
                                featuresObject.get("premium").getAsBoolean();
                        Log.i(TAG, "parsedPremium:" + parsedPremium);
                        circle.setPremium(parsedPremium);
                    }
                }
                if (featuresObject.has("locationUpdatesLeft")) {
                    Log.i(TAG, "has: locationUpdatesLeft");
                    if (!featuresObject.get("locationUpdatesLeft").isJsonNull()) {
                        int parsedLocationUpdatesLeft =
                                featuresObject.get("locationUpdatesLeft").getAsInt();
                        Log.i(TAG, "parsedLocationUpdatesLeft:" + parsedLocationUpdatesLeft);
                        circle.setLocationUpdatesLeft(parsedLocationUpdatesLeft);
                    }
                }
                if (featuresObject.has("priceMonth")) {
                    Log.i(TAG, "has: priceMonth");
                    if (!featuresObject.get("priceMonth").isJsonNull()) {
                        double parsedPriceMonth =
                                featuresObject.get("priceMonth").getAsDouble();
                        Log.i(TAG, "parsedPriceMonth:" + parsedPriceMonth);
                        circle.setPriceMonth(parsedPriceMonth);
                    }
                }
                if (featuresObject.has("priceYear")) {
                    Log.i(TAG, "has: priceYear");
                    if (!featuresObject.get("priceYear").isJsonNull()) {
                        double parsedPriceYear =
                                featuresObject.get("priceYear").getAsDouble();
                        Log.i(TAG, "parsedPriceYear:" + parsedPriceYear);
                        circle.setPriceYear(parsedPriceYear);
                    }
                }
            }
        }

        // Finished.
        Log.e(TAG, "PARSED CIRCLE: " + circle);
        return circle;
    }

    /**
     * Returns a list of BProjectCircle objects parsed from the supplied
     * JSON array.
     *
     * @param jsonList JSON array containing circle objects.
     * @return List of BProjectCircle objects parsed from the JSON array,
     * or null if the array is null.
     * Note, this can return an empty list if no BProjectCircle objects
     * were parsed successfully from the JSON array.
     */
    public static List<BProjectCircle> fromJsonList(JsonArray jsonList) {

        // A null array gives null and an empty array gives an empty list. JsonNull elements are
        // skipped, so [null, {"id":"x"}] yields a list of one circle.
        if (jsonList != null) {
            List<BProjectCircle> circleList = new ArrayList<BProjectCircle>();
            Iterator<JsonElement> iterator = jsonList.iterator();
            while (iterator.hasNext()) {
                JsonElement jsonCircle = iterator.next();
                if (!jsonCircle.isJsonNull()) {
                    // An element that is not a JSON object makes getAsJsonObject throw
                    // IllegalStateException, which ends the whole parse.
                    BProjectCircle circle = fromJson(jsonCircle.getAsJsonObject());
                    if (circle != null) {
                        circleList.add(circle);
                    }
                }
            }
            return circleList;
        } else {
            return null;
        }
    }

    /**
     * Clears all members from this circle.
     */
    public void clearMembers() {
        // A new list is assigned instead of calling clear(), so any list handed in earlier through
        // setFamilyMembers is left unchanged.
        familyMembers = new ArrayList<BProjectFamilyMember>();
    }

    public void setPriceMonth(double priceMonth) {
        this.priceMonth = priceMonth;
    }


    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }


    public void setType(Circle.Type type) {
        this.type = type;
    }


    /**
     * Appends without checking for duplicates and leaves memberCount unchanged. It needs a
     * non-null familyMembers.
     */
    public void addMember(BProjectFamilyMember member) {
        this.familyMembers.add(member);
    }


    public void setCircleId(String circleId) {
        this.circleId = circleId;
    }

    /**
     * Keeps the reference itself, so later changes the caller makes to that list also show up
     * here.
     */
    public void setFamilyMembers(List<BProjectFamilyMember> familyMembers) {
        this.familyMembers = familyMembers;
    }


    public void setPremium(boolean premium) {
        this.premium = premium;
    }


    public void setPriceYear(double priceYear) {
        this.priceYear = priceYear;
    }


    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }


    public void setCircleName(String circleName) {
        this.circleName = circleName;
    }


    public void setActive(boolean active) {
        this.active = active;
    }

    public void setLocationUpdatesLeft(int locationUpdatesLeft) {
        this.locationUpdatesLeft = locationUpdatesLeft;
    }

    public void setTypeFromString(String value) {
        // value must be non-null. It is trimmed and upper-cased before valueOf, which throws
        // IllegalArgumentException for an unknown name.
        this.setType(Circle.Type.valueOf(value.trim().toUpperCase(Locale.ENGLISH)));
    }

    public void setColor(String color) {
        this.color = color;
    }


    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by the Parcelable.
     */
    @Override
    public int describeContents() {
        // 0 means no special objects, such as file descriptors, are marshalled.
        return 0;
    }


    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param obj the reference object with which to compare.
     * @return {@code true} if this object is the same as the obj
     * argument; {@code false} otherwise.
     */
    @Override
    public boolean equals(Object obj) {

        // Short circuit.
        if (BProjectCircle.this == obj) {
            return true;
        }

        // Sanity check.
        if (obj == null) {
            return false;
        }

        // Class and instance identification.
        if (getClass() != obj.getClass()) {
            return false;
        }

        // Cast object and test for equality.
        BProjectCircle other = (BProjectCircle) obj;
        // Doubles are compared by bit pattern below, so NaN equals NaN while 0.0 and -0.0 are
        // unequal, which matches hashCode.
        if (color == null) {
            if (other.color != null) {
                return false;
            }
        } else if (!color.equals(other.color)) {
            return false;
        }
        if (familyMembers == null) {
            if (other.familyMembers != null) {
                return false;
            }
        } else if (!familyMembers.equals(other.familyMembers)) {
            return false;
        }
        if (circleId == null) {
            if (other.circleId != null) {
                return false;
            }
        } else if (!circleId.equals(other.circleId)) {
            return false;
        }
        if (active != other.active) {
            return false;
        }
        if (locationUpdatesLeft != other.locationUpdatesLeft) {
            return false;
        }
        if (memberCount != other.memberCount) {
            return false;
        }
        if (circleName == null) {
            if (other.circleName != null) {
                return false;
            }
        } else if (!circleName.equals(other.circleName)) {
            return false;
        }
        if (premium != other.premium) {
            return false;
        }
        if (Double.doubleToLongBits(priceMonth) != Double.doubleToLongBits(other.priceMonth)) {
            return false;
        }
        if (Double.doubleToLongBits(priceYear) != Double.doubleToLongBits(other.priceYear)) {
            return false;
        }
        if (type != other.type) {
            return false;
        }
        return unreadMessages == other.unreadMessages;
    }


    /**
     * A number, the same for any two objects considered equal, computed
     * from the fields of this object.
     *
     * @return value computed from object fields (see description).
     */
    @Override
    public int hashCode() {
        // Covers the same fields as equals. Booleans add 1231 or 1237, and each double adds its
        // high 32 bits XOR its low 32 bits. For example, 5.0 has bits 0x4014000000000000, which
        // adds 0x40140000.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((color == null) ? 0 : color.hashCode());
        result = prime * result + ((familyMembers == null) ? 0 : familyMembers.hashCode());
        result = prime * result + ((circleId == null) ? 0 : circleId.hashCode());
        result = prime * result + (active ? 1231 : 1237);
        result = prime * result + locationUpdatesLeft;
        result = prime * result + memberCount;
        result = prime * result + ((circleName == null) ? 0 : circleName.hashCode());
        result = prime * result + (premium ? 1231 : 1237);
        long temp;
        temp = Double.doubleToLongBits(priceMonth);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(priceYear);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + unreadMessages;
        return result;
    }


    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object.
     */
    @Override
    public String toString() {
        // fromJson logs this text after parsing, including the member list through each member's
        // toString.
        return "BProjectCircle ["
                + "mFamilyMembers=" + familyMembers
                + ", mId=" + circleId
                + ", mName=" + circleName
                + ", mType=" + type
                + ", mColor=" + color
                + ", mMemberCount=" + memberCount
                + ", mUnreadMessages=" + unreadMessages
                + ", mIsActive=" + active
                + ", mPremium=" + premium
                + ", mLocationUpdatesLeft=" + locationUpdatesLeft
                + ", mPriceMonth=" + priceMonth
                + ", mPriceYear=" + priceYear
                + "]";
    }


    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Write to parcel.
        dest.writeString(circleId);
        // This order, together with circleId written just before it, is the contract the Parcel
        // constructor reads back; both must change together.
        dest.writeString(circleName);
        // A null type throws here; the Parcel constructor rebuilds the value with valueOf.
        dest.writeString(type.name());
        dest.writeString(color);
        dest.writeInt(memberCount);
        dest.writeInt(unreadMessages);
        // Writes the count and then each member through its own writeToParcel; the constructor
        // reads them back with BProjectFamilyMember.CREATOR.
        dest.writeTypedList(familyMembers);
        // Booleans are written as ints 1 or 0, matching the "> 0" test in the Parcel constructor.
        dest.writeInt(active ? 1 : 0);
        dest.writeInt(premium ? 1 : 0);
        dest.writeInt(locationUpdatesLeft);
        dest.writeDouble(priceMonth);
        dest.writeDouble(priceYear);
    }


    /**
     * Used to regenerate your object. All Parcelables must have a CREATOR that
     * implements these two methods.
     */
    public static final Parcelable.Creator<BProjectCircle> CREATOR =
            new Parcelable.Creator<BProjectCircle>() {

                public BProjectCircle createFromParcel(Parcel in) {
                    // Delegates to the Parcel constructor, which reads the fields in writeToParcel
                    // order.
                    return new BProjectCircle(in);
                }


                public BProjectCircle[] newArray(int size) {
                    // Returns an array of nulls, which the Parcel framework fills when it reads
                    // arrays of circles.
                    return new BProjectCircle[size];
                }
            };
}
