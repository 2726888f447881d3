/*
 * Shows a registered offender's details in a simple dialog with an OK button.
 */
package com.miritec.android.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.miritec.android.R;
import com.miritec.android.data.safety.Offender;

/**
 * Who a registered sex offender of the map is: name, address, birth date and charges.
 */
public class OffenderDialog extends DialogFragment {

    public static void show(FragmentManager fragmentManager, Offender offender) {
        Bundle args = new Bundle();
        args.putString("name", offender.fullName);
        // The details are joined into one string up front, so only strings go into the arguments
        // and the dialog can be rebuilt from them after recreation. A null field shows as "null".
        args.putString("details", offender.address + "\n" + offender.dateOfBirth + "\n" + offender.charges);
        OffenderDialog dialog = new OffenderDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, "OffenderDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads only the arguments; the Offender object is not needed here.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("name"))
                .setMessage(getArguments().getString("details"))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
