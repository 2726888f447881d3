/*
 * Models a circle's place as a MapLocation plus id, owner, circle, radius and a numeric type, and
 * converts it to and from the server's JSON, Android parcels and display types. PlaceAdapter is
 * attached to the class, so Gson reads and writes a place only through it, writing a fixed set of
 * keys and reading numbers or strings leniently. The type is resolved from its stored id through
 * Type.fromId, and when that fails, by matching the name against the localized type names. equals
 * compares the stored fields, while hashCode uses the id alone.
 */
package com.miritec.android.models.gson;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.miritec.android.R;
import com.miritec.android.data.map.MapLocation;

import java.io.IOException;

/**
 * A place of a circle: a named point with a radius, from {"id","name","latitude","longitude",
 * "radius","ownerId","circleId","type","address"}.
 */
@JsonAdapter(Place.PlaceAdapter.class)
public class Place extends MapLocation {

    /**
     * Ids 1 to 7 are the values kept in the int type field; OTHER has no name resource, so name
     * matching never picks it and it is reached only as the fallback.
     */
    public enum Type {
        HOME(1, R.string.place_type_home),
        WORK(2, R.string.place_type_work),
        SCHOOL(3, R.string.place_type_school),
        PARK(4, R.string.place_type_park),
        PLAY(5, R.string.place_type_play),
        SHOP(6, R.string.place_type_shop),
        OTHER(7, 0);

        public final int id;
        final int nameResource;

        Type(int id, int nameResource) {
            this.id = id;
            this.nameResource = nameResource;
        }

        /**
         * The type with this id, or null for an unknown id.
         */
        public static Type fromId(int id) {
            for (Type type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * A kind of place the user is offered to add, with its display name.
     */
    public static class Holder {
        public final Type type;
        public final int nameResource;

        public Holder(Type type) {
            this.type = type;
            this.nameResource = type.nameResource;
        }
    }

    /**
     * Only home, work and school are offered as kinds to add.
     */
    public static final Holder[] HOLDERS = {new Holder(Type.HOME), new Holder(Type.WORK), new Holder(Type.SCHOOL)};

    public String id;
    public String ownerId;
    public String circleId;
    public float radius;
    public int type;

    public Place() {
    }

    public Place(String name, String address, LatLng point, float radius, String ownerId) {
        this.name = name;
        this.address1 = address;
        this.radius = radius;
        this.ownerId = ownerId;
        // With a null point, latitude and longitude are left unset.
        if (point != null) {
            setPoint(point);
        }
    }

    public Place(Place other) {
        super(other);
        id = other.id;
        ownerId = other.ownerId;
        circleId = other.circleId;
        radius = other.radius;
        type = other.type;
    }

    protected Place(Parcel in) {
        // Reads the MapLocation part first and then these fields, in the exact order writeToParcel
        // writes them; reordering either side shifts every later value.
        super(in);
        id = in.readString();
        ownerId = in.readString();
        circleId = in.readString();
        radius = in.readFloat();
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(ownerId);
        dest.writeString(circleId);
        dest.writeFloat(radius);
        dest.writeInt(type);
    }

    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    public String getPid() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getRadius() {
        return radius;
    }

    public void setPoint(LatLng point) {
        setLatitude(point.latitude);
        setLongitude(point.longitude);
    }

    /**
     * Null while the place has no valid location.
     */
    @Override
    public LatLng getPoint() {
        // Callers must handle null here, because the point is withheld whenever hasValidLocation
        // is false.
        return hasValidLocation() ? super.getPoint() : null;
    }

    /**
     * The place's type: its type id when known, else the type whose name it bears.
     */
    public Type getType(Resources resources) {
        Type known = Type.fromId(type);
        // An unset type of 0, or any id outside 1 to 7, gives null from fromId, so the name
        // decides; e.g. type 0 with a name equal to the localized home string returns HOME.
        return known != null ? known : getType(resources, name);
    }

    /**
     * The type whose display name equals the name (any case); OTHER when none does.
     */
    public static Type getType(Resources resources, String name) {
        if (!TextUtils.isEmpty(name)) {
            for (Type type : Type.values()) {
                // The name is trimmed and compared without case against each localized type name,
                // so the match depends on the device's language resources.
                if (type.nameResource != 0 && name.trim().equalsIgnoreCase(resources.getString(type.nameResource))) {
                    return type;
                }
            }
        }
        return Type.OTHER;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Place)) {
            return false;
        }
        Place other = (Place) o;
        // Coordinates, radius and type are compared with exact ==, so places that differ only by
        // rounding are unequal; the address is not compared.
        return TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name)
                && TextUtils.equals(ownerId, other.ownerId) && TextUtils.equals(circleId, other.circleId)
                && radius == other.radius && type == other.type
                && getLatitude() == other.getLatitude() && getLongitude() == other.getLongitude();
    }

    @Override
    public int hashCode() {
        // Uses only the id, which equals also requires to match, so equal places always share a
        // hash; every place without an id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Reads and writes a place in its server form.
     */
    public static class PlaceAdapter extends TypeAdapter<Place> {
        @Override
        public void write(JsonWriter out, Place place) throws IOException {
            if (place == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            out.name("id").value(place.id);
            out.name("name").value(place.name);
            out.name("latitude").value(place.getLatitude());
            out.name("longitude").value(place.getLongitude());
            out.name("radius").value(place.radius);
            out.name("ownerId").value(place.ownerId);
            out.name("circleId").value(place.circleId);
            // type goes out as the bare int id, and address1 goes out under the key "address".
            out.name("type").value(place.type);
            out.name("address").value(place.address1);
            out.endObject();
        }

        @Override
        public Place read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            Place place = new Place();
            in.beginObject();
            while (in.hasNext()) {
                String key = in.nextName();
                // Null, boolean, object and array values are skipped, so a null key leaves that
                // field at its default instead of failing.
                if (in.peek() != JsonToken.STRING && in.peek() != JsonToken.NUMBER) {
                    in.skipValue();
                    continue;
                }
                // JsonReader hands numbers over as text here too, so each numeric key is parsed
                // from the string; a non-numeric latitude, longitude, radius or type throws
                // NumberFormatException.
                String value = in.nextString();
                if ("id".equals(key)) {
                    place.id = value;
                } else if ("name".equals(key)) {
                    place.name = value;
                } else if ("latitude".equals(key)) {
                    place.setLatitude(Double.parseDouble(value));
                } else if ("longitude".equals(key)) {
                    place.setLongitude(Double.parseDouble(value));
                } else if ("radius".equals(key)) {
                    place.radius = Float.parseFloat(value);
                } else if ("ownerId".equals(key)) {
                    place.ownerId = value;
                } else if ("circleId".equals(key)) {
                    place.circleId = value;
                } else if ("type".equals(key)) {
                    // Parsed as a double and then truncated, so both 2 and "2.0" give type 2.
                    place.type = (int) Double.parseDouble(value);
                } else if ("address".equals(key)) {
                    // Keys not listed are ignored.
                    place.address1 = value;
                }
            }
            in.endObject();
            return place;
        }
    }
}
