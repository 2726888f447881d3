package com.miritec.android.ui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.SparseArray;

/**
 * Carries a background result to a receiver that may be set later: a result sent before
 * setReceiver is kept and handed over when the receiver arrives. Copies made through a Parcel
 * (intent extras, in this process) share the same result and receiver.
 */
public class ResultHolder implements Parcelable {
	private static final SparseArray<State> sStates = new SparseArray<>();
	private static int sNextKey;

	private static class State {
		ResultReceiver receiver;
		boolean hasResult;
		int resultCode;
		Bundle resultData;
	}

	private final int mKey;
	private final State mState;

	public ResultHolder() {
		synchronized (sStates) {
			mKey = sNextKey++;
			mState = new State();
			sStates.put(mKey, mState);
		}
	}

	private ResultHolder(int key) {
		mKey = key;
		synchronized (sStates) {
			State state = sStates.get(key);
			mState = state != null ? state : new State();
		}
	}

	public void send(int resultCode, Bundle resultData) {
		ResultReceiver receiver;
		synchronized (mState) {
			mState.hasResult = true;
			mState.resultCode = resultCode;
			mState.resultData = resultData;
			receiver = mState.receiver;
		}
		if (receiver != null) {
			receiver.send(resultCode, resultData);
		}
	}

	public void setReceiver(ResultReceiver receiver) {
		boolean deliver;
		synchronized (mState) {
			mState.receiver = receiver;
			deliver = mState.hasResult;
		}
		if (deliver && receiver != null) {
			receiver.send(mState.resultCode, mState.resultData);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mKey);
	}

	public static final Parcelable.Creator<ResultHolder> CREATOR = new Parcelable.Creator<ResultHolder>() {
		@Override
		public ResultHolder createFromParcel(Parcel in) {
			return new ResultHolder(in.readInt());
		}

		@Override
		public ResultHolder[] newArray(int size) {
			return new ResultHolder[size];
		}
	};
}
