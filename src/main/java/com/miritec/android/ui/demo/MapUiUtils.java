/*
 * Decides when the map shows a demo member and explains it. isDemoVisible is true only when an
 * active circle exists and has exactly one family member. The dialog's add button opens the
 * add-member flow for the active circle, and Cancel only dismisses.
 */
package com.miritec.android.ui.demo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.ui.account.AccountIntents;

/**
 * The demo member of the map: while the user is alone in the active circle, a sample member
 * shows how the family will look; tapping it explains this and offers to add a member.
 */
public class MapUiUtils {

    public static boolean isDemoVisible(Context context) {
        Circle circle = CircleManager.getInstance(context).getActiveCircle();
        // With no active circle there is no demo; a circle with zero members, or with two or more,
        // also hides it.
        return circle != null && circle.getFamilyMembers().size() == 1;
    }

    public static void showDemoDialog(Context context, FragmentManager fragmentManager) {
        new DemoDialog().show(fragmentManager, "DemoDialog");
    }

    public static class DemoDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.demo_member_title)
                    .setMessage(R.string.demo_member_message)
                    .setPositiveButton(R.string.demo_member_add, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The circle id is read when the button is tapped, not when the dialog
                            // was built, so it follows the active circle at that moment.
                            AccountIntents.startAddMember(getActivity(), CircleManager.getInstance(getActivity()).getActiveCircleId());
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }
    }
}
