package com.miritec.android.ui.emergencycontacts;

import android.content.DialogInterface;

/**
 * Closes the refusal dialog; the user picks another contact.
 */
class OkClickListener implements DialogInterface.OnClickListener {

    OkClickListener(ContactsSelectorActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
