/*
 * Plain bean with one getter and setter per field and no validation or derived state; the place id
 * and the Place object are set separately, and nothing in the class keeps them consistent with
 * each other.
 */
package com.miritec.android.data.geofence;

import com.miritec.android.models.gson.Place;

/**
 * The place alerts one user (the owner) wants for another member at one place: on arrival
 * and/or on departure.
 */
public class GeofenceAlert {
	private String placeId;
	private String familyMemberId;
	private String ownerId;
	/**
	 * The two flags are independent: each setter changes only its own flag, so both, either or
	 * neither may be set.
	 */
	private boolean arrives;
	private boolean leaves;
	private Place place;

	public String getPlaceId() {
		return placeId;
	}

	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}

	public String getFamilyMemberId() {
		return familyMemberId;
	}

	public void setFamilyMemberId(String familyMemberId) {
		this.familyMemberId = familyMemberId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public boolean isArrives() {
		return arrives;
	}

	public void setArrives(boolean arrives) {
		this.arrives = arrives;
	}

	public boolean isLeaves() {
		return leaves;
	}

	public void setLeaves(boolean leaves) {
		this.leaves = leaves;
	}

	public Place getPlace() {
		return place;
	}

	public void setPlace(Place place) {
		this.place = place;
	}
}
