/*
 * Wraps a list of MessageThread objects so the whole list can be passed through a Parcel.
 * writeToParcel writes the list, and the Parcel constructor reads it into a fresh ArrayList, using
 * MessageThread's class loader to recreate each element.
 */
package com.miritec.android.models.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MessageThreads implements Parcelable {
    public ArrayList<MessageThread> threads;

    public MessageThreads() {
    }

    public MessageThreads(Parcel in) {
        threads = new ArrayList<MessageThread>();
        // readList appends the elements into the new list. The list must exist before this call.
        in.readList(threads, MessageThread.class.getClassLoader());
    }

    public static final Parcelable.Creator<MessageThreads> CREATOR = new Parcelable.Creator<MessageThreads>() {

        @Override
        public MessageThreads createFromParcel(Parcel in) {
            return new MessageThreads(in);
        }

        @Override
        public MessageThreads[] newArray(int size) {
            return new MessageThreads[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(threads);
    }
}
