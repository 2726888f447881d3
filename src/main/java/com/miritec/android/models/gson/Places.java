/*
 * Holds a mutable, ordered list of Place objects for one circle and can be parcelled and iterated.
 * Lookups, updates and removals all match places by id with a linear scan. The copy constructor
 * deep-copies each Place. equals(Places) compares contents by id regardless of order. BASE_URL is
 * a format string that takes one circle identifier.
 */
package com.miritec.android.models.gson;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Places implements Parcelable, Iterable<Place> {
    public static final String BASE_URL = "https://api.example/v3/circles/%s/places";
    private List<Place> places = new ArrayList<>();

    public Places() {
        super();
    }

    /**
     * Each place is copied with Place's copy constructor, so changing the copy does not touch the
     * source's places.
     */
    public Places(Places src) {
        super();
        for (Place place : src) {
//noinspection ObjectAllocationInLoop
            places.add(new Place(place));
        }
    }

    public Places(Parcel in) {
        super();
        // Reads the typed list that writeTypedList wrote, rebuilding each element through
        // Place.CREATOR.
        in.readTypedList(places, Place.CREATOR);
    }

    public static final Parcelable.Creator<Places> CREATOR = new Parcelable.Creator<Places>() {

        @Override
        public Places createFromParcel(Parcel in) {
            return new Places(in);
        }

        @Override
        public Places[] newArray(int size) {
            return new Places[size];
        }

    };

    public Place get(int index) {
        return places.get(index);
    }

    /**
     * Returns the first place with this id, or null when the id is null or empty or no place
     * matches.
     */
    public Place getById(String id) {
        if (!TextUtils.isEmpty(id)) {
            for (Place place : places) {
                if (id.equals(place.id)) {
                    return place;
                }
            }
        }
        return null;
    }

    public void add(Place place) {
        places.add(place);
    }

    /**
     * If a place with the same id exists, the first one is replaced at its position, so the order
     * is kept. Otherwise the new place is appended at the end.
     */
    public void addOrUpdate(Place place) {
        String id = place.id;
        for (int i = 0; i < size(); i++) {
            if (get(i).id.equals(id)) {
                places.set(i, place);
                return;
            }
        }
        places.add(place);
    }

    /**
     * Removes only the first place with the given id. A missing id leaves the list unchanged.
     */
    public void remove(String id) {
        for (Iterator<Place> itr = iterator(); itr.hasNext(); ) {
            Place next = itr.next();
            if (next.id.equals(id)) {
                itr.remove();
                break;
            }
        }
    }

    public int size() {
        return places.size();
    }

    @Override
    public Iterator<Place> iterator() {
        return places.iterator();
    }

    /**
     * Compares contents without regard to order. The sizes must match, and each place here must
     * equal the other's place with the same id. For example, [A, B] equals [B, A] when the places
     * with matching ids are equal.
     */
    public boolean equals(Places other) {
        if (this == other) return true;
        if (other == null || size() != other.size())
            return false;
        for (Place place : this) {
            Place otherPlace = other.getById(place.id);
            if (otherPlace == null || !place.equals(otherPlace)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(places);
    }
}
