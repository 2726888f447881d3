package com.miritec.android.samsung.watch;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Parcelable family member with JSON conversion. The location may be null, and then it is left out
 * of both the parcel body and the JSON.
 */
public class BProjectFamilyMember implements Parcelable {

    private Location location;
    private long checkinTime;
    private String name;
    private String address1;
    private String address2;
    private String userId;
    private boolean isActiveUser;
    private boolean isAddressSpecified;
    private String phoneNumber;


    public BProjectFamilyMember(Location location,
                                long checkinTime,
                                String name,
                                String address1,
                                String address2,
                                String userId,
                                boolean isActiveUser,
                                boolean isAddressSpecified,
                                String phoneNumber) {
        super();
        this.location = location;
        this.checkinTime = checkinTime;
        this.name = name;
        this.address1 = address1;
        this.address2 = address2;
        this.userId = userId;
        this.isActiveUser = isActiveUser;
        this.isAddressSpecified = isAddressSpecified;
        this.phoneNumber = phoneNumber;
    }


    /**
     * Construct object from parcel.
     *
     * @param parcel Parcel containing object details.
     */
    public BProjectFamilyMember(Parcel parcel) {
        super();
        // A presence byte of 1 means a Location body follows. Any other value means no Location,
        // and nothing further is read for it.
        boolean readLocationFlag = parcel.readByte() == 1;
        // Location's own CREATOR reads the body that Location.writeToParcel wrote inline in this
        // parcel.
        location = readLocationFlag ?
                Location.CREATOR.createFromParcel(parcel) : null;
        // The remaining reads must follow the order in writeToParcel exactly.
        checkinTime = parcel.readLong();
        name = parcel.readString();
        address1 = parcel.readString();
        address2 = parcel.readString();
        userId = parcel.readString();
        // Booleans travel as single bytes, and only 1 reads as true.
        isActiveUser = parcel.readByte() == 1;
        isAddressSpecified = parcel.readByte() == 1;
        phoneNumber = parcel.readString();
    }


    /**
     * Convert a BProjectFamilyMember object to JSON.
     *
     * @param familyMember BProjectFamilyMember object to convert.
     * @return JSON object containing BProjectFamilyMember object details.
     */
    public static JsonObject toJson(BProjectFamilyMember familyMember) {

        // Validate.
        if (familyMember == null) {
            // A null member gives null, and BProjectCircle.toJson then drops it.
            return null;
        }

        // Begin building JSON object.
        JsonObject jsonObject = new JsonObject();

        // Add properties.
        jsonObject.addProperty("id", familyMember.userId);
        jsonObject.addProperty("name", familyMember.name);
        jsonObject.addProperty("address_1", familyMember.address1);
        jsonObject.addProperty("address_2", familyMember.address2);
        jsonObject.addProperty("checkin_time", familyMember.checkinTime);
        jsonObject.addProperty("is_active_user", familyMember.isActiveUser);
        jsonObject.addProperty("is_address_specified", familyMember.isAddressSpecified);
        jsonObject.addProperty("phone", familyMember.phoneNumber);

        // Add location data if available.
        if (familyMember.location != null) {
            // The three location keys are written only when there is a location. fromJson reads
            // coordinates only when all three keys are present.
            jsonObject.addProperty("location_accuracy",
                    familyMember.location.getAccuracy());
            jsonObject.addProperty("lat", familyMember.location.getLatitude());
            jsonObject.addProperty("lng", familyMember.location.getLongitude());
        }

        return jsonObject;
    }


    /**
     * Factory method to create a BProjectFamilyMember object from a
     * JSON object representation.
     *
     * @param jsonObject JSON object to parse.
     * @return BProjectFamilyMember object, or null if the JSON object is
     * null or lacks an id or a name.
     */
    public static BProjectFamilyMember fromJson(JsonObject jsonObject) {

        // Null-safe end-to-end parsing.
        BProjectFamilyMember familyMember = null;
        // Null input returns null.
        if (jsonObject != null) {

            // Defaults.
            double locationLat = Double.NaN;
            double locationLng = Double.NaN;
            float locationAccuracy = 0.0f;
            String id = null;
            String name = null;
            String address1 = null;
            String address2 = null;
            String phoneNumber = null;
            long checkinTime = 0L;
            boolean isActiveUser = false;
            boolean isAddressSpecified = false;

            // Parse identification.
            if (jsonObject.has("id")) {
                if (!jsonObject.get("id").isJsonNull()) {
                    id = jsonObject.get("id").getAsString();
                }
            }

            // Parse location data.
            if (jsonObject.has("lat") && jsonObject.has("lng") && jsonObject.has("location_accuracy")) {

                // Null-safe parsing.
                if (!jsonObject.get("lat").isJsonNull()) {
                    locationLat = jsonObject.get("lat").getAsDouble();
                }
                if (!jsonObject.get("lng").isJsonNull()) {
                    locationLng = jsonObject.get("lng").getAsDouble();
                }
                if (!jsonObject.get("location_accuracy").isJsonNull()) {
                    locationAccuracy = jsonObject.get("location_accuracy").getAsFloat();
                }
            }

            // Parse checkin time.
            if (jsonObject.has("checkin_time")) {
                if (!jsonObject.get("checkin_time").isJsonNull()) {
                    checkinTime = jsonObject.get("checkin_time").getAsLong();
                }
            }

            // Parse name.
            if (jsonObject.has("name")) {
                if (!jsonObject.get("name").isJsonNull()) {
                    name = jsonObject.get("name").getAsString();
                }
            }

            // Parse address1.
            if (jsonObject.has("address_1")) {
                if (!jsonObject.get("address_1").isJsonNull()) {
                    address1 = jsonObject.get("address_1").getAsString();
                }
            }

            // Parse address2.
            if (jsonObject.has("address_2")) {
                if (!jsonObject.get("address_2").isJsonNull()) {
                    address2 = jsonObject.get("address_2").getAsString();
                }
            }

            // Parse isActiveUser.
            if (jsonObject.has("is_active_user")) {
                if (!jsonObject.get("is_active_user").isJsonNull()) {
                    isActiveUser = jsonObject.get("is_active_user").getAsBoolean();
                }
            }

            // Parse isAddressSpecified.
            if (jsonObject.has("is_address_specified")) {
                if (!jsonObject.get("is_address_specified").isJsonNull()) {
                    isAddressSpecified = jsonObject.get("is_address_specified").getAsBoolean();
                }
            }

            // Parse phoneNumber.
            if (jsonObject.has("phone")) {
                if (!jsonObject.get("phone").isJsonNull()) {
                    // The phone number is trimmed and a blank value becomes null, so "" and "  "
                    // both end up as no number.
                    phoneNumber = jsonObject.get("phone").getAsString().trim();
                    if (phoneNumber.length() <= 0) phoneNumber = null;
                }
            }

            // Build location object only when both coordinates were parsed.
            Location location = null;
            boolean parsedLat = !Double.isNaN(locationLat);
            boolean parsedLng = !Double.isNaN(locationLng);
            // A location is built only when both coordinates were parsed. A JSON-null accuracy
            // then gives accuracy 0.
            if (parsedLat & parsedLng) {
                // "parser" is only the provider name stored on the Location.
                location = new Location("parser");
                location.setLatitude(locationLat);
                location.setLongitude(locationLng);
                location.setAccuracy(locationAccuracy);
            }

            // Build object.
            if (id != null && name != null) {
                // A member needs both an id and a name. Without either, null is returned and the
                // list parsers drop the entry.
                familyMember = new BProjectFamilyMember(
                        location,
                        checkinTime,
                        name,
                        address1,
                        address2,
                        id,
                        isActiveUser,
                        isAddressSpecified,
                        phoneNumber);
            }
        }
        return familyMember;
    }


    public static List<BProjectFamilyMember> fromJsonList(JsonArray jsonList) {

        // A null array gives null. JSON-null entries and entries lacking an id or a name are
        // skipped, so the result may be empty.
        if (jsonList != null) {
            List<BProjectFamilyMember> memList = new ArrayList<BProjectFamilyMember>();
            Iterator<JsonElement> iterator = jsonList.iterator();

            while (iterator.hasNext()) {
                JsonElement jsonMember = iterator.next();

                if (!jsonMember.isJsonNull()) {
                    // Each non-null entry must be a JSON object.
                    BProjectFamilyMember member = fromJson(jsonMember.getAsJsonObject());
                    if (member != null) {
                        memList.add(member);
                    }
                }
            }
            return memList;
        } else {
            return null;
        }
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
        if (BProjectFamilyMember.this == obj) {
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
        BProjectFamilyMember other = (BProjectFamilyMember) obj;
        if (address1 == null) {
            if (other.address1 != null) {
                return false;
            }
        } else if (!address1.equals(other.address1)) {
            return false;
        }
        if (address2 == null) {
            if (other.address2 != null) {
                return false;
            }
        } else if (!address2.equals(other.address2)) {
            return false;
        }
        if (checkinTime != other.checkinTime) {
            return false;
        }
        if (isActiveUser != other.isActiveUser) {
            return false;
        }
        if (isAddressSpecified != other.isAddressSpecified) {
            return false;
        }
        // The location is compared with Location.equals.
        if (location == null) {
            if (other.location != null) {
                return false;
            }
        } else if (!location.equals(other.location)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (phoneNumber == null) {
            if (other.phoneNumber != null) {
                return false;
            }
        } else if (!phoneNumber.equals(other.phoneNumber)) {
            return false;
        }
        if (userId == null) {
            if (other.userId != null) {
                return false;
            }
        } else if (!userId.equals(other.userId)) {
            return false;
        }
        return true;
    }


    /**
     * A number, the same for any two objects considered equal, computed
     * from the fields of this object.
     *
     * @return value computed from object fields (see description).
     */
    @Override
    public int hashCode() {
        // The location is left out of the hash. Because the hash uses a subset of the fields that
        // equals compares, equal members still share a hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((address1 == null) ? 0 : address1.hashCode());
        result = prime * result + ((address2 == null) ? 0 : address2.hashCode());
        // The 64-bit checkinTime is folded into 32 bits as Long.hashCode does, so the default 0
        // contributes 0.
        result = prime * result + (int) (checkinTime ^ (checkinTime >>> 32));
        result = prime * result + (isActiveUser ? 1231 : 1237);
        result = prime * result + (isAddressSpecified ? 1231 : 1237);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((phoneNumber == null) ? 0 : phoneNumber.hashCode());
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        return result;
    }


    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object.
     */
    @Override
    public String toString() {
        return "BProjectFamilyMember ["
                + "location=" + location
                + ", checkinTime=" + checkinTime
                + ", name=" + name
                + ", address1=" + address1
                + ", address2=" + address2
                + ", userId=" + userId
                + ", isActiveUser=" + isActiveUser
                + ", isAddressSpecified=" + isAddressSpecified
                + ", phoneNumber=" + phoneNumber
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

        // Write Location.
        dest.writeByte((byte) (location == null ? 0 : 1));
        // The presence byte written just before tells the reader whether a Location body follows.
        if (location != null) {
            // With flags 0, the Location is written inline as part of this object's data.
            location.writeToParcel(dest, 0);
        }

        // Write remaining fields to Parcel.
        dest.writeLong(checkinTime);
        // The field order must match BProjectFamilyMember(Parcel). Inserting a field on one side
        // alone shifts every later read.
        dest.writeString(name);
        dest.writeString(address1);
        dest.writeString(address2);
        dest.writeString(userId);
        // Booleans are written as single bytes of 1 or 0.
        dest.writeByte((byte) (isActiveUser ? 1 : 0));
        dest.writeByte((byte) (isAddressSpecified ? 1 : 0));
        dest.writeString(phoneNumber);
    }


    /**
     * Used to regenerate your object. All Parcelables must have a CREATOR that
     * implements these two methods.
     */
    public static final Parcelable.Creator<BProjectFamilyMember> CREATOR =
            new Parcelable.Creator<BProjectFamilyMember>() {

                public BProjectFamilyMember createFromParcel(Parcel in) {
                    return new BProjectFamilyMember(in);
                }


                public BProjectFamilyMember[] newArray(int size) {
                    return new BProjectFamilyMember[size];
                }
            };
}
