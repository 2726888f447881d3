/*
 * Shows a public office's name, address and phone from its fragment arguments. Call opens the
 * dialer with the number filled in, and Cancel only dismisses.
 */
package com.miritec.android.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.miritec.android.R;
import com.miritec.android.data.map.PublicOffice;

/**
 * A police station, fire station or hospital of the map: name and address, and Call dials its
 * phone.
 */
public class PublicOfficeDialog extends DialogFragment {

    public static void show(FragmentManager fragmentManager, PublicOffice office) {
        Bundle args = new Bundle();
        args.putString("name", office.mName);
        args.putString("address", office.mAddress);
        // Only these three strings are stored, so the dialog can be rebuilt from its arguments
        // after recreation without the PublicOffice.
        args.putString("phone", office.mPhone);
        PublicOfficeDialog dialog = new PublicOfficeDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, "PublicOfficeDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("name"))
                .setMessage(args.getString("address") + "\n" + args.getString("phone"))
                .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_DIAL opens the dialer prefilled rather than placing the call. A
                        // null phone gives "tel:null".
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + args.getString("phone"))));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
