/*
 * Loads the stored emergency contacts for one user and circle into a cursor on a background
 * thread, and keeps it so a later start delivers it again without a query. The loader manager
 * drives the calls: onStartLoading delivers the kept cursor or forces a load, onStopLoading
 * cancels a load in flight, and onReset closes and drops the kept cursor.
 */
package com.miritec.android.ui.emergencycontacts;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.miritec.android.emergencycontacts.ContactsSyncService;

/**
 * Loads the stored emergency contacts of the user in the circle (ContactsSyncService.COLUMNS).
 */
class ContactsLoader extends AsyncTaskLoader<Cursor> {

    private final String userId;
    private final String circleId;
    private Cursor cursor;

    ContactsLoader(Context context, String userId, String circleId) {
        super(context);
        this.userId = userId;
        this.circleId = circleId;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor data = ContactsSyncService.query(getContext(), userId, circleId);
        data.getCount(); // fills the window here, off the main thread
        return data;
    }

    @Override
    public void deliverResult(Cursor data) {
        // Kept even while stopped, so the next start can deliver it at once.
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // A kept cursor is handed back as is, and only the first start queries.
        if (cursor != null) {
            deliverResult(cursor);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // The loader holds the last delivered cursor, so it closes it here once the loader is
        // reset.
        if (cursor != null) {
            cursor.close();
        }
        cursor = null;
    }
}
