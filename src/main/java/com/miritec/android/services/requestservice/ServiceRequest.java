/*
 * One unit of work for a TaskQueueService, with a random UUID as its identity. equals and hashCode
 * use only that id, so a copy rebuilt from a parcel matches the original as a map key, as in
 * receiversByRequest. Extras live in a Bundle that putExtra fills by value type, and writeToParcel
 * and CREATOR must keep the same field order.
 */
package com.miritec.android.services.requestservice;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import java.util.UUID;

/**
 * A unit of work for a TaskQueueService: a request type, its extras and the listener that gets the
 * result. Copies made by parceling stay equal to the original (same id).
 */
public class ServiceRequest implements Parcelable {
	private final String id;
	private final int requestType;
	private final Bundle extras;
	/**
	 * Not final and not part of equality, so replacing it keeps the request the same key.
	 */
	private ResultReceiver listener;

	public ServiceRequest(int requestType) {
		this(UUID.randomUUID().toString(), requestType, new Bundle(), null);
	}

	private ServiceRequest(String id, int requestType, Bundle extras, ResultReceiver listener) {
		this.id = id;
		this.requestType = requestType;
		this.extras = extras;
		this.listener = listener;
	}

	public int getRequestType() {
		return requestType;
	}

	public ResultReceiver getListener() {
		return listener;
	}

	public ServiceRequest setListener(ResultReceiver listener) {
		this.listener = listener;
		return this;
	}

	public void setClassLoader(ClassLoader loader) {
		// Sets the loader the extras bundle uses when it reads back Parcelable values.
		extras.setClassLoader(loader);
	}

	public ServiceRequest putExtra(String key, Object value) {
		// Bundle is checked before Parcelable because a Bundle is also Parcelable and must go
		// through putBundle. Other types become strings, for example Double 1.5 is stored as
		// "1.5"; null is stored as a null string.
		if (value instanceof Boolean) extras.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer) extras.putInt(key, (Integer) value);
		else if (value instanceof Long) extras.putLong(key, (Long) value);
		else if (value instanceof Bundle) extras.putBundle(key, (Bundle) value);
		else if (value instanceof Parcelable) extras.putParcelable(key, (Parcelable) value);
		else extras.putString(key, value == null ? null : value.toString());
		return this;
	}

	public Object getExtra(String key) {
		return extras.get(key);
	}

	public boolean getBooleanExtra(String key) {
		// A missing key or a value that isn't a boolean reads as false.
		return extras.getBoolean(key, false);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ServiceRequest && id.equals(((ServiceRequest) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is id, type, extras, listener, and createFromParcel reads them back in the
		// same order.
		dest.writeString(id);
		dest.writeInt(requestType);
		dest.writeBundle(extras);
		dest.writeParcelable(listener, flags);
	}

	public static final Creator<ServiceRequest> CREATOR = new Creator<ServiceRequest>() {
		@Override
		public ServiceRequest createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so these reads follow the order of
			// writeToParcel.
			return new ServiceRequest(in.readString(), in.readInt(), in.readBundle(ServiceRequest.class.getClassLoader()),
					(ResultReceiver) in.readParcelable(ResultReceiver.class.getClassLoader()));
		}

		@Override
		public ServiceRequest[] newArray(int size) {
			return new ServiceRequest[size];
		}
	};
}
