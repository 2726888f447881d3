/*
 * Keeps an ordered list of circles that are matched by id. The list is filled from the circles
 * endpoint's JSON or from a parcel, and supports lookup by id or position, insert-or-replace by
 * id, and removal. getAllFromApi builds the list through addOrUpdate, so a repeated id in the
 * response keeps the first one's position with the last one's data. The first entry is the default
 * circle.
 */
package com.miritec.android.models.gson;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatus;
import com.miritec.android.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Circles implements Parcelable, Iterable<Circle> {
	public static final Parcelable.Creator<Circles> CREATOR = new Parcelable.Creator<Circles>() {
		public Circles createFromParcel(Parcel in) {
			return new Circles(in);
		}

		public Circles[] newArray(int size) {
			return new Circles[size];
		}
	};

	public static final String BASE_URL = "https://api.example/v3/circles";
	
	private static final String LOG_TAG = "Circles";
	
	private List<Circle> circles;
	
	public Circles() {
		circles = new ArrayList<Circle>();
	}
	
	
	// Make a deep copy
	public Circles(Circles other)
	{
		circles = new ArrayList<Circle>();
		
		for ( Circle circle : other ) {
			circles.add(new Circle(circle));
		}
	}
	
	
	public Circles(Parcel in) {
		circles = new ArrayList<Circle>();
		// Reads the same typed list that writeToParcel writes, through Circle's creator.
		in.readTypedList(circles, Circle.CREATOR);
	}
	
	
	/**
	 * Copies the list but copies each entry through Circle.makeShallowCopy, unlike the copy
	 * constructor, which uses new Circle(circle).
	 */
	public static Circles makeShallowCopy(Circles other)
	{
		Circles n = new Circles();
		
		for ( Circle circle : other ) {
			n.circles.add(Circle.makeShallowCopy(circle));
		}
		
		return n;
	}
		
	
	public int size() {
		return circles.size();
	}
	
	
	/**
	 * This is a linear search that returns the first match or null; a null id throws
	 * NullPointerException.
	 */
	public Circle get(String id) {
		for ( Circle circle : circles ) {
			if ( id.equals(circle.getId()) ) return circle;
		}
		return null;
	}
	
	
	/**
	 * Indexes that are out of range, negatives included, return null instead of throwing.
	 */
	public Circle get(int index) {
		if ( index < circles.size() && index >= 0 ) return circles.get(index);
		return null;
	}
	
	
	public Circle getDefaultCircle() {
		return ((size() <= 0) ? null : get(0));
	}
	
	
	public int indexOf(Circle circle) {
		String id = circle.getId();
		int n = size();
		for ( int i = 0; i < n; i++ ) {
			if ( get(i).getId().equals(id) ) return i;
		}
		return -1;
	}
	
	
	/**
	 * Replaces the entry with the same id in place, keeping its position, or otherwise appends, so
	 * ids stay unique while only this method adds.
	 */
	public void addOrUpdate(Circle circle) {
		String id = circle.getId();
		for ( int i = 0, n = size(); i < n; i++ ) {
			if ( get(i).getId().equals(id) ) {
				set(i, circle);
				return;
			}
		}
		circles.add(circle);
	}
	
	
	public void set(int index, Circle circle) {
		circles.set(index, circle);
	}
	
	
	/**
	 * Scans from the end and removes only the last entry with that id; an unknown id leaves the
	 * list unchanged.
	 */
	public void remove(String id) {
		for ( int i = circles.size() - 1; i >= 0; i-- ) {
			if ( circles.get(i).getId().equals(id) ) {
				circles.remove(i);
				break;
			}
		}
	}
	
	
	/**
	 * Ignores order: sizes must match and each circle must equal the one with its id in other, so
	 * [A,B] equals [B,A]. Its Circles parameter makes it an overload of Object.equals.
	 */
	public boolean equals(Circles other) {
		if ( other == null ) return false;
		if ( size() != other.size() ) return false;
		for ( int i = 0, n = size(); i < n; i++ ) {
			Circle myCircle = get(i);
			Circle theirCircle = other.get(myCircle.getId());
			if ( !myCircle.equals(theirCircle) ) return false;
		}	
		return true;
	}
	
	
	public Iterator<Circle> iterator() {
		return circles.iterator();
	}


	public int describeContents() {
		return 0;
	}

	
	/**
	 * A non-OK status throws ApiException with that status and message. A JSON error inside the
	 * array loop returns null instead of throwing. Other I/O and JSON errors become ApiException.
	 */
	public static Circles getAllFromApi(Context ctx) throws ApiException {
		try {
			ApiResponse apiResponse = ApiClient.get(ctx, BASE_URL);
			Circles circles = new Circles();

			if ( apiResponse.status == HttpStatus.OK ) {
				try {
					JSONArray circlesArray = apiResponse.json.getJSONArray("circles");
					int m = circlesArray.length();
					for ( int i = 0; i < m; i++ ) {
						Circle circle = Circle.fromJson( circlesArray.getJSONObject(i) );
						if ( circle != null ) circles.addOrUpdate( circle );
					} 
				} catch ( JSONException e ) {
					Logger.d(LOG_TAG, "Json parsing error when getting circles");
					return null;
				}
			} else {
				throw new ApiException(apiResponse.status, apiResponse.message);
			}

			return circles;
		} catch (IOException e) {
			throw new ApiException(ctx, e);
		} catch (JSONException e) {
			throw new ApiException(ctx, e);
		}
	}

	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(circles);
	}

}
