package com.miritec.android.ui.emergencycontacts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.Data;
import android.widget.Toast;

import com.miritec.android.R;
import com.miritec.android.emergencycontacts.ContactsSyncService;

/**
 * Counts the sent results of the invite texts (one per phone number of the picked contact). Once
 * all are in, a contact whose text went out to any number is added with its invite code; the
 * activity hears back through ACTION_EMERGENCY_CONTACTS_ADDED. When none went out, it says so.
 */
class SmsSentReceiver extends BroadcastReceiver {

    private final ContactsSelectorActivity activity;
    private final int expected;
    private int received;
    private boolean sent;

    SmsSentReceiver(ContactsSelectorActivity activity, int expected) {
        this.activity = activity;
        this.expected = expected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received++;
        sent |= getResultCode() == Activity.RESULT_OK;
        if (received < expected) {
            return;
        }
        activity.unregisterReceiver(this);
        activity.smsSentReceiver = null;
        if (sent) {
            ContactsSyncService.addContacts(activity, activity.userId, activity.circleId,
                    new String[] {lookupKey(activity.pendingContactId)}, new String[] {activity.inviteCode});
        } else {
            if (activity.progressDialog.isResumed()) {
                activity.progressDialog.dismiss();
            }
            Toast.makeText(activity, R.string.emergency_contact_sms_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The lookup key of the device contact with this id (the id itself when there is none).
     */
    private String lookupKey(String contactId) {
        Cursor cursor = activity.getContentResolver().query(Data.CONTENT_URI,
                new String[] {Data.LOOKUP_KEY}, Data.CONTACT_ID + " = ?", new String[] {contactId}, null);
        String key = contactId;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                key = cursor.getString(0);
            }
            cursor.close();
        }
        return key;
    }
}
