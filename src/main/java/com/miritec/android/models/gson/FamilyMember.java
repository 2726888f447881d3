/*
 * Models one circle member and moves it between JSON, parcels and the UI. fromJson builds it from
 * JSON with custom adapters for booleans, locations and relation groups, fills in null medical,
 * communications and relation parts, and copies the last voice communication into phoneNumber. The
 * Parcel constructor and writeToParcel pass it between activities and must read and write the same
 * fields in the same order, with a presence int before each optional block. Getters derive names,
 * email, phone, address and state from the fields and the MapLocation, mostly falling back to
 * empty strings, -1, 0 or null when there is no location. equals compares profile, features and
 * derived state, while hashCode uses only the id.
 */
package com.miritec.android.models.gson;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Parcelable.Creator;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.miritec.android.R;
import com.miritec.android.json.BooleanTypeAdapter;
import com.miritec.android.json.MapLocationTypeAdapter;
import com.miritec.android.json.RelationGroupTypeAdapter;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.data.UserManager;
import com.miritec.android.utils.Logger;
import com.miritec.android.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The data model for a circle member. It implements parcelable for transporting in
 * activity intents.
 */

public class FamilyMember implements Parcelable {

    /**
     * Tag passed to Logger by getPhoneNumber.
     */
    private final static String LOG_TAG = "FamilyMember";

    public static final String PARAM_SHARE_LOCATION = "shareLocation";

    /**
     * Id that getFakeAllMember gives the synthetic 'All' member, so it can be told apart from real
     * members by id.
     */
    public static final String FAKE_ALL_ID = "*";

    public static final String FAKE_LIFE360_ID = "Life360";

    /**
     * Defaults to empty; hashCode returns 0 for an empty id.
     */
    public String id = "";

    public String firstName = "";

    public String lastName = "";

    /**
     * Defaults to true and is copied by makeShallowCopy, the copy constructor and the parcel.
     */
    public boolean isAdmin = true;

    /**
     * Compared in equals and carried through the parcel.
     */
    public long createdAt;

    /**
     * getEmail prefers this over any email communication when it is non-empty.
     */
    public String loginEmail = "";

    public Features features = new Features();

    public RelationGroup relation = new RelationGroup();

    public Issues issues = new Issues();

    /**
     * writeToParcel does not write this list, so a parceled copy has an empty list and relies on
     * loginEmail and phoneNumber. fromJson replaces a null list with an empty one.
     */
    public List<Communication> communications = new ArrayList<Communication>();

    /**
     * Crosses the parcel as one JSON string rather than field by field.
     */
    public Medical medical = new Medical();

    /**
     * Null means no known location; most location getters return a fallback value instead of
     * failing.
     */
    public MapLocation location;

    public String avatar;

    /**
     * Carried through the parcel and the copy constructor but not compared in equals.
     */
    public int position;

    // Not serialized to JSON; fromJson fills it from the voice communication.
    public transient String phoneNumber = "";

    /**
     * Shared libphonenumber instance used by getPhoneNumber; transient so Gson skips it.
     */
    private final transient PhoneNumberUtil mPhoneNumberUtil = PhoneNumberUtil.getInstance();

    /**
     * Null until isCurrentUser finds a signed-in user id; after that it caches the result for this
     * object. Not parceled or copied.
     */
    private transient Boolean mIsCurrentUser;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
     */
    public static final int SHOW_ON_MAP_TIMEOUT = 24 * 60 * 60 * 1000;// 24 hours

    /**
     * One contact entry; JSON channel text "Email" or "Voice" maps to the enum through
     * SerializedName.
     */
    public static class Communication {
        public enum Channel {
            @SerializedName("Email")
            EMAIL,
            @SerializedName("Voice")
            VOICE
        }

        /**
         * The email address or phone number, depending on channel.
         */
        public String value = "";

        public Channel channel;

        public String type = "";
    }

    /**
     * Lists of instructions and labelled entries; the whole object is written to the parcel as
     * JSON.
     */
    public static class Medical {

        public static class Description {
            public String label;

            public String description;
        }

        public List<String> instructions = new ArrayList<String>();

        public List<Description> doctors = new ArrayList<Description>();

        public List<Description> medicalConditions = new ArrayList<Description>();

        public List<Description> medications = new ArrayList<Description>();

        public List<Description> allergies = new ArrayList<Description>();
    }

    /**
     * disconnected drives the STALE state in getState; the text fields are carried through the
     * parcel and the copy constructor.
     */
    public static class Issues {
        public boolean disconnected = false;

        public String status;

        public String title;

        public String dialog;

        public String action;

        public boolean troubleshooting = false;
    }

    /**
     * Flags describing the member's device and location sharing.
     */
    public static class Features {
        /**
         * With smartphone, selects the device kind: both true gives hasSmartPhone, device true and
         * smartphone false gives hasFeaturePhone.
         */
        public boolean device = true;

        public boolean smartphone = true;

        /**
         * When true, isConnected reports true even without a valid location.
         */
        public boolean nonSmartphoneLocating = false;

        public boolean shareLocation = true;

        /**
         * -1 is the default when no timestamp is set.
         */
        public long shareOffTimestamp = -1;

        /**
         * When true, getState returns INVITED regardless of issues.
         */
        public boolean pendingInvite = false;

        /**
         * For members without a feature phone, showOnMap needs this to be true.
         */
        public boolean mapDisplay = true;

        /**
         * Returns an empty string for null features; each part starts with a space so it can be
         * appended after the member's own text in toString.
         */
        public static String toString(Features features) {
            StringBuilder sb = new StringBuilder();
            if (features != null) {
                sb.append(" device:" + features.device);
                sb.append(" smartphone:" + features.smartphone);
                sb.append(" nonSmartphoneLocating:" + features.nonSmartphoneLocating);
                sb.append(" shareLocation:" + features.shareLocation);
                sb.append(" shareOffTimestamp:" + features.shareOffTimestamp);
                sb.append(" pendingInvite:" + features.pendingInvite);
                sb.append(" mapDisplay:" + features.mapDisplay);
            }
            return sb.toString();
        }

    }

    /**
     * Three enums compared by equals; writeToParcel stores them by name.
     */
    public static class RelationGroup {

        public Relation relation = Relation.UNKNOWN;

        public AgeGroup ageGroup = AgeGroup.UNKNOWN;

        public Gender gender = Gender.UNKNOWN;

        /**
         * Any object that is not a RelationGroup, null included, gives false; otherwise all three
         * enums must match.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof RelationGroup) {
                RelationGroup relationGroup = (RelationGroup)o;

                return relationGroup.relation == relation
                        && relationGroup.ageGroup == ageGroup
                        && relationGroup.gender == gender;
            }
            return false;
        }
    }

    /**
     * Computed by getState, never stored.
     */
    public enum State {
        ACTIVE,
        STALE,
        INVITED,
        NOT_CONNECTED
    }

    /**
     * UNKNOWN is the only value, so the parcel constructor's valueOf accepts only that name here.
     */
    public enum Relation {
        UNKNOWN
    }

    public enum AgeGroup {
        ADULT,
        CHILD,
        UNKNOWN
    }

    public enum Gender {
        FEMALE,
        MALE,
        UNKNOWN
    }

    /**
     * core data creation
     */
    public FamilyMember() {
    }

    /**
     * Create an object that only has id/first/last/admin/avatar set
     * 
     * @param member the member to copy from
     */
    public static FamilyMember makeShallowCopy(FamilyMember member) {
        // Other fields keep constructor defaults: a fresh Features and RelationGroup, null
        // location and empty phoneNumber.
        FamilyMember object = new FamilyMember();
        object.id = member.id;
        object.firstName = member.firstName;
        object.lastName = member.lastName;
        object.isAdmin = member.isAdmin;
        object.avatar = member.avatar;
        return object;
    }

    /**
     * core data creation
     *
     * @param location the member's location
     */

    public FamilyMember(Location location) {
        // Only the location is set; names and id stay empty strings.
        this.location = new MapLocation(location);
    }

    /**
     * core data creation
     * 
     * @param firstName the first name
     * @param lastName the last name
     * @param id the id
     */

    public FamilyMember(String firstName, String lastName, String id) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.id = id;
    }

    /**
     * 
     * @param in the parcel to read this object from
     */

    public FamilyMember(Parcel in) {

        // Used only to decode the medical JSON written by writeToParcel.
        Gson gson = new Gson();

        // Reads must follow writeToParcel's order exactly; adding a field to one side without the
        // other at the same spot shifts every later read.
        this.firstName = (String)in.readString();
        this.lastName = (String)in.readString();
        this.id = (String)in.readString();
        // Ints above zero decode as true; writeToParcel writes 1 or 0.
        this.isAdmin = in.readInt() > 0;
        this.loginEmail = (String)in.readString();
        this.avatar = (String)in.readString();
        this.createdAt = in.readLong();
        this.position = in.readInt();
        // Presence flag; the location follows only when it is non-zero.
        boolean mLocation = in.readInt() > 0;
        if (mLocation) {
            this.location = (MapLocation)in.readParcelable(MapLocation.class.getClassLoader());
        }
        // When the flag is 0 the field keeps its initial new Features, so a member parceled with
        // null features comes back with default flags, not null.
        boolean mFeatures = in.readInt() > 0;
        if (mFeatures) {
            this.features = new Features();
            this.features.device = in.readInt() > 0;
            this.features.smartphone = in.readInt() > 0;
            this.features.nonSmartphoneLocating = in.readInt() > 0;
            this.features.shareLocation = in.readInt() > 0;
            this.features.shareOffTimestamp = in.readLong();
            this.features.pendingInvite = in.readInt() > 0;
            this.features.mapDisplay = in.readInt() > 0;
        }

        // When absent, the default RelationGroup with all UNKNOWN values stays in place.
        boolean mRelation = in.readInt() > 0;
        if (mRelation) {
            this.relation.relation = Relation.valueOf(in.readString());
            this.relation.ageGroup = AgeGroup.valueOf(in.readString());
            this.relation.gender = Gender.valueOf(in.readString());
        }

        // Issues are written and read without a presence flag.
        this.issues.disconnected = in.readInt() > 0;
        this.issues.status = in.readString();
        this.issues.title = in.readString();
        this.issues.dialog = in.readString();
        this.issues.action = in.readString();
        this.issues.troubleshooting = in.readInt() > 0;
        this.medical = gson.fromJson(in.readString(), FamilyMember.Medical.class);
        // phoneNumber is the last value in the parcel.
        this.phoneNumber = in.readString();
    }

    /**
     * Copy constructor
     * 
     * @param member the member to copy, may be null
     */
    public FamilyMember(FamilyMember member) {
        // A null argument leaves every field at its default.
        if (member != null) {
            firstName = member.getFirstName();
            lastName = member.getLastName();
            id = member.getId();
            isAdmin = member.isAdmin();
            loginEmail = member.getEmail();
            avatar = member.avatar;
            createdAt = member.createdAt;
            position = member.position;
            // Features are copied field by field into a new object; a null source keeps the
            // default Features.
            if (member.features != null) {
                this.features = new Features();
                this.features.device = member.features.device;
                this.features.nonSmartphoneLocating = member.features.nonSmartphoneLocating;
                this.features.shareLocation = member.features.shareLocation;
                this.features.shareOffTimestamp = member.features.shareOffTimestamp;
                this.features.smartphone = member.features.smartphone;
                this.features.pendingInvite = member.features.pendingInvite;
                this.features.mapDisplay = member.features.mapDisplay;
            }
            if (member.location != null) {
                // The location goes through MapLocation's copy constructor rather than sharing the
                // reference.
                this.location = new MapLocation(member.location);
            }
            if (member.medical != null) {
                // Only the list references are assigned, so both members share the same medical
                // lists and a change to one list shows in both.
                this.medical.instructions = member.medical.instructions;
                this.medical.allergies = member.medical.allergies;
                this.medical.medicalConditions = member.medical.medicalConditions;
                this.medical.doctors = member.medical.doctors;
                this.medical.medications = member.medical.medications;
            }
            if (member.relation != null) {
                // The enums are copied into this object's own RelationGroup.
                this.relation.relation = member.relation.relation;
                this.relation.ageGroup = member.relation.ageGroup;
                this.relation.gender = member.relation.gender;
            }
            // The source's issues must be non-null, as it is dereferenced without a check.
            this.issues.disconnected = member.issues.disconnected;
            this.issues.status = member.issues.status;
            this.issues.title = member.issues.title;
            this.issues.dialog = member.issues.dialog;
            this.issues.action = member.issues.action;
            this.issues.troubleshooting = member.issues.troubleshooting;
            // communications are not copied; since loginEmail above came from getEmail, the copy
            // still reports the source's resolved email.
            this.phoneNumber = member.phoneNumber;
        }
    }

    /**
     * Constructs a member from a serialized JSON object.
     * 
     * @param json
     * @return a new instance of a member created from JSON.
     */
    public static FamilyMember fromJson(String json) {

        // A new builder is made on each call; the adapters handle boolean primitives, MapLocation
        // and RelationGroup values.
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(boolean.class, new BooleanTypeAdapter());
        builder.registerTypeAdapter(MapLocation.class, new MapLocationTypeAdapter());
        builder.registerTypeAdapter(RelationGroup.class, new RelationGroupTypeAdapter());

        final Gson gson = builder.create();

        FamilyMember member = gson.fromJson(json, FamilyMember.class);

        // Make sure we don't return a null medical object.
        if (member.medical == null) {
            member.medical = new Medical();
        }
        if (member.communications == null) {
            member.communications = new ArrayList<Communication>();
        }

        // The last voice communication wins.
        for (Communication communication : member.communications) {
            if (communication.channel == Communication.Channel.VOICE) {
                member.phoneNumber = communication.value;
            }
        }
        if (member.relation == null) {
            member.relation = new RelationGroup();
        }
        return member;
    }

    /**
     * Create and return a new object that represents the 'All" circle member.
     * 
     * @param context The application context to be used for resources.
     * @return The new fake 'All' member object.
     */
    public static FamilyMember getFakeAllMember(Context context) {
        // All other fields keep defaults, so location is null and showOnMap and hasValidLocation
        // are false for this member.
        FamilyMember allMember = new FamilyMember();
        // String resource with the display name of the 'All' member
        allMember.firstName = context.getString(R.string.all_members_name);
        allMember.id = FAKE_ALL_ID;
        return allMember;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * These indexed getters throw IndexOutOfBoundsException for pos outside 0 to count minus 1.
     */
    public int getMedicationCount() {
        return medical.medications.size();
    }

    public Medical.Description getMedication(int pos) {
        return medical.medications.get(pos);
    }

    public int getAllergyCount() {
        return medical.allergies.size();
    }

    public Medical.Description getAllergy(int pos) {
        return medical.allergies.get(pos);
    }

    public int getMedicalConditionCount() {
        return medical.medicalConditions.size();
    }

    public Medical.Description getMedicalCondition(int pos) {
        return medical.medicalConditions.get(pos);
    }

    public int getDoctorCount() {
        return medical.doctors.size();
    }

    public Medical.Description getDoctor(int pos) {
        return medical.doctors.get(pos);
    }

    /**
     * Returns the live list, so changes by callers affect this member.
     */
    public List<String> getInstructions() {
        return medical.instructions;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    /**
     * Order: a non-empty loginEmail, then the first EMAIL communication, else null. Example: empty
     * loginEmail with entries Voice then Email "x" returns "x".
     */
    public String getEmail() {
        if (TextUtils.isEmpty(loginEmail)) {
            for (Communication communication : communications) {
                if (communication.channel == Communication.Channel.EMAIL) {
                    return communication.value;
                }
            }
            return null;
        } else {
            return loginEmail;
        }
    }

    /**
     * The phoneNumber field wins when non-empty; otherwise the first VOICE entry is returned.
     * After fromJson with voice entries "A" then "B", phoneNumber holds "B", so this returns "B".
     */
    public String getE164PhoneNumberString() {
        if (TextUtils.isEmpty(phoneNumber)) {
            for (Communication c : communications) {
                if (c.channel == Communication.Channel.VOICE) {
                    return c.value;
                }
            }
            return null;
        } else {
            return phoneNumber;
        }
    }

    /**
     * With a null region, parsing only succeeds for numbers starting with '+'; failures are logged
     * and give null, as does an empty phoneNumber.
     */
    public PhoneNumber getPhoneNumber() {
        PhoneNumber phone = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            try {
                // Phone is already in E.164 format so no need to specify a region.
                phone = mPhoneNumberUtil.parse(this.phoneNumber, null);
            }
            catch (NumberParseException e) {
                Logger.logException(LOG_TAG, "Error parsing phone number:"
                        + (TextUtils.isEmpty(phoneNumber) ? "INVALID" : this.phoneNumber), e);
            }
        }
        else {
            Logger.log(LOG_TAG, "No phone number set for:"
                    + (TextUtils.isEmpty(this.id) ? "NO_ID" : this.id));
        }

        return phone;
    }

    /**
     * Examples: ("A", "B") gives "A B", ("", "B") gives "B", ("A", "") gives "A"; with no last
     * name the first name is returned even if it is empty or null.
     */
    public String getFullName() {
        String name = "";
        if (!TextUtils.isEmpty(lastName)) { // Last name exists
            if (!TextUtils.isEmpty(firstName)) { // Both first name and last name exist.
                name = firstName + " " + lastName;
            } else {
                name = lastName;
            }
        } else {
            name = firstName;
        }
        return name;
    }

    /**
     * The location getters below return "" for text, -1 for since and 0 for update time when
     * location is null.
     */
    public String getPlaceName() {
        return (location == null) ? "" : location.name;
    }

    public long getPlaceSince() {
        return (location == null) ? -1 : location.since;
    }

    public long getLastLocationUpdate() {
        return (location == null) ? 0 : location.getTime();
    }

    public MapLocation getLocation() {
        return location;
    }

    /**
     * Null when there is no location.
     */
    public LatLng getLatLng() {
        return (location == null) ? null : location.getPoint();
    }

    /**
     * @return whether or not an address was specified for this member.
     */
    public boolean isAddressSpecified() {
        return (location == null) ? false : location.isAddressSpecified();
    }

    /**
     * @return Address or an empty string if there is no location.
     */
    public String getAddress() {
        return (location == null) ? "" : location.getAddress();
    }

    /**
     * Returns the address of the location in human readable format for the given locale.
     * 
     * @param locale the locale of the address
     * @return the human readable address for the location or an empty string if there is no location.
     */
    public String getAddress(String locale) {
        return (location == null) ? "" : location.getAddress(locale);
    }

    /**
     * Both address lines fall back to empty strings when location is null.
     */
    public String getAddress1() {
        return (location == null) ? "" : location.getAddress1();
    }

    public String getAddress2() {
        return (location == null) ? "" : location.getAddress2();
    }

    public String getShortAddress() {
        return (location == null) ? "" : location.getShortAddress();
    }

    public String getId() {
        return this.id;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    /**
     * -1 signals no location and so no battery reading.
     */
    public float getBattery() {
        return (location == null) ? -1 : location.battery;
    }

    /**
     * features must be non-null here.
     */
    public boolean getNonSmartphoneLocating() {
        return this.features.nonSmartphoneLocating;
    }

    /** Returns the wifi state of the member's device.
     * @return the location's wifi state, or @true if there is no location.
     */
    public boolean getWifiState() {
        // Defaults to true when no location is known.
        return (location == null) ? true : location.wifiState;
    }

    public boolean hasSmartPhone() {
        return (features.device && features.smartphone);
    }

    public boolean hasFeaturePhone() {
        return (features.device && !features.smartphone);
    }

    /**
     * @return the member's state: INVITED for a pending invite, STALE when disconnected, ACTIVE otherwise,
     *         and NOT_CONNECTED when there are no features.
     */
    public State getState() {
        // The invite check comes first: with pendingInvite and disconnected both true the result
        // is INVITED, not STALE.
        State state;
        if (features != null) {
            if (features.pendingInvite == false) {
                if (issues.disconnected == false) {
                    state = State.ACTIVE;
                } else {
                    state = State.STALE;
                }
            } else {
                state = State.INVITED;
            }
        } else {
            state = State.NOT_CONNECTED;
        }

        return state;
    }

    /**
     * A null context, null id or unknown user id gives false without caching, so later calls try
     * again; once cached, the result is not refreshed if the signed-in user changes.
     */
    public boolean isCurrentUser(Context context) {
        boolean ret = false;
        if (mIsCurrentUser != null) {
            ret = mIsCurrentUser;
        } else {
            if (context != null && this.id != null) {
                final UserManager userManager = UserManager.getInstance(context);
                final String userId = userManager.getUserId();
                if(userId != null){
	                mIsCurrentUser = this.id.equals(userId);
	                ret = mIsCurrentUser;
                }
            }
        }
        return ret;
    }

    /**
     * @return @true if this member has a valid location and either has a feature phone
     *         or has map display enabled; @false if not
     */
    public boolean showOnMap() {
        // Feature phones with a valid location are shown whatever mapDisplay says; others need
        // mapDisplay true.
        return hasValidLocation() && (hasFeaturePhone() || features.mapDisplay);
    }

    /**
     * @return whether this member has a smartphone or a known location.
     */
    public boolean isHistoryEnabled() {
        // A smartphone enables history even without a location.
        return hasSmartPhone() || location != null;
    }

    /**
     * @return @true if this member has a location and it is valid; @false if not
     */
    public boolean hasValidLocation() {
        return location != null && location.hasValidLocation();
    }

    /**
     * Ignores member state. Example: now minus 1000 ms with an interval of 5000 ms is fresh; the
     * boundary is inclusive.
     */
    public boolean isFresh(long lastChange, long freshnessInterval) {
        return lastChange >= (System.currentTimeMillis() - freshnessInterval);
    }

  /**
   * A member counts as connected by a valid location or by non-smartphone locating.
   */
  public  boolean isConnected() {
      return hasValidLocation() || getNonSmartphoneLocating();
    }

	@Override
    public boolean equals(Object o) {
        // The default comparison includes location.
        return equals(o, true);
    }

    @Override
    public int hashCode() {
        // Equal members always share an id, so the id alone keeps hashCode consistent with equals.
        return TextUtils.isEmpty(id) ? 0 : id.hashCode();
    }

	/**
	 * With checkLocation false the location object is not compared, but showOnMap still reads
	 * location validity, so members differing in that remain unequal. Medical, communications,
	 * position and issue texts are not compared; both members need non-null features.
	 */
	public boolean equals(Object o, boolean checkLocation) {
        boolean ret = false;
        if (o != null) {
            if (o == this ) {
                ret = true;
            } else if (o instanceof FamilyMember) {
                FamilyMember member = (FamilyMember)o;
                ret = DisplayUtils.isEqual(member.id, this.id)
                    && DisplayUtils.isEqual(member.firstName, this.firstName)
                    && DisplayUtils.isEqual(member.lastName, this.lastName)
                    && DisplayUtils.isEqual(member.loginEmail, loginEmail)
                    && DisplayUtils.isEqual(member.relation, this.relation)
                    && member.isAdmin == this.isAdmin
                    && DisplayUtils.isEqual(member.avatar, this.avatar)
                    && member.createdAt == this.createdAt
	                && (!checkLocation || DisplayUtils.isEqual(member.location, this.location))
                    && DisplayUtils.isEqual(member.phoneNumber, this.phoneNumber)
                    && member.features.nonSmartphoneLocating == this.features.nonSmartphoneLocating
                    && member.features.shareLocation == this.features.shareLocation
                    && member.features.shareOffTimestamp == this.features.shareOffTimestamp
                    && member.getState() == this.getState()
                    && member.features.device == this.features.device
                    && DisplayUtils.isEqual(member.features.smartphone, this.features.smartphone)
                    && member.showOnMap() == this.showOnMap();
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        // Each part is null-safe; getEmail may scan the communications.
        final StringBuilder sb = new StringBuilder();
        sb.append("id:" + (getId() == null ? "" : getId()));
        sb.append(" Name:" + (getFullName() == null ? "" : getFullName()));
        sb.append(" email:" + (getEmail() == null ? "" : getEmail()));
        sb.append(" state:" + (getState() == null ? "statenull" : getState().name()));
        sb.append(" hasValidLocation:" + (hasValidLocation()));
        sb.append(" avatar:" + (avatar == null ? "" : avatar));
        sb.append(" isAdmin:" + isAdmin);
        sb.append(Features.toString(features));
        return sb.toString();
    }

    /**
     * Writes the object's values to the parcel, used in marshalling for intent transfers
     * 
     * @param dest the parcel to write to
     * @param flags parcelable write flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Used only to serialize the medical object.
        final Gson gson = new Gson();

        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(id);
        // Booleans go out as 1 or 0 ints, decoded by the reader as greater than zero.
        dest.writeInt(isAdmin == true ? 1 : 0);
        dest.writeString(loginEmail);
        dest.writeString(avatar);
        dest.writeLong(createdAt);
        dest.writeInt(position);
        // Presence flag before the optional location, matching the reader's check.
        dest.writeInt(location == null ? 0 : 1);
        if (location != null) {
            dest.writeParcelable(location, 0);
        }
        // A 0 flag makes the reader keep a default Features object.
        dest.writeInt(features == null ? 0 : 1);
        if (features != null) {
            dest.writeInt(features.device == true ? 1 : 0);
            dest.writeInt(features.smartphone == true ? 1 : 0);
            dest.writeInt(features.nonSmartphoneLocating == true ? 1 : 0);
            dest.writeInt(features.shareLocation == true ? 1 : 0);
            dest.writeLong(features.shareOffTimestamp);
            dest.writeInt(features.pendingInvite == true ? 1 : 0);
            dest.writeInt(features.mapDisplay == true ? 1 : 0);
        }
        dest.writeInt(relation == null ? 0 : 1);
        if (relation != null) {
            // Enums go out by name and are rebuilt with valueOf.
            dest.writeString(relation.relation.name());
            dest.writeString(relation.ageGroup.name());
            dest.writeString(relation.gender.name());
        }

        // issues must be non-null, as there is no presence flag for it.
        dest.writeInt(issues.disconnected == true ? 1 : 0);
        dest.writeString(issues.status);
        dest.writeString(issues.title);
        dest.writeString(issues.dialog);
        dest.writeString(issues.action);
        dest.writeInt(issues.troubleshooting == true ? 1 : 0);

        // Medical is written as JSON text, decoded with Gson on the other side.
        dest.writeString(gson.toJson(this.medical));
        dest.writeString(this.phoneNumber);

    }

    /**
     * Ensures we have the creator defined for the parcelable interface.
     */
    public static final Creator<FamilyMember> CREATOR = new Creator<FamilyMember>() {

        // Delegates to the Parcel constructor, which reads in writeToParcel's order.
        public FamilyMember createFromParcel(Parcel parcel) {
            return new FamilyMember(parcel);
        }

        public FamilyMember[] newArray(int size) {
            // Returns an array of nulls of the requested size.
            return new FamilyMember[size];
        }
    };

}
