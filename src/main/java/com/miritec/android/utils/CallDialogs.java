/*
 * A dialog fragment that keeps its message resource and its call source in its arguments, so both
 * survive recreation. When Call is pressed it looks up the number and opens the dialer with it.
 * For the live advisor source, the number comes from the partner's cobranding resources.
 */
package com.miritec.android.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.miritec.android.R;
import com.miritec.android.models.gson.CobrandingResources;
import com.miritec.android.partner.PartnerHelper;

/**
 * Asks before calling: the message, then Call opens the dialer with the number of the source
 * (the live advisor's comes with the partner's cobranding).
 */
public class CallDialogs extends DialogFragment {
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_SOURCE = "source";

    public static CallDialogs newInstance(int messageId, CallSource source) {
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, messageId);
        // The source is stored by enum name and read back with valueOf, so a stored name must
        // still match a constant.
        args.putString(ARG_SOURCE, source.name());
        CallDialogs dialog = new CallDialogs();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt(ARG_MESSAGE))
                .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = null;
                        // The cobranding is read at click time, not when the dialog is built.
                        CobrandingResources cobranding = PartnerHelper.getInstance(getActivity()).getCobrandingResources();
                        if (CallSource.valueOf(getArguments().getString(ARG_SOURCE)) == CallSource.LIVE_ADVISOR && cobranding != null) {
                            number = cobranding.liveAdvisorPhNum;
                        }
                        // With no cobranding or no advisor number, the dialer opens with an empty
                        // number. ACTION_DIAL only prefills the number and places no call.
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (number == null ? "" : number))));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
