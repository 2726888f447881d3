/*
 * Shows a dialog about an invited member who has not joined yet. It has one of two messages, each
 * formatted with the member's first name, and a Resend button that hands the circle id and member
 * to Invite.asyncResendInvite. The circle id, member id and message resource are stored in the
 * fragment arguments, not in fields. That way onCreateDialog can rebuild the dialog from them,
 * looking up the circle and member again each time it runs.
 */
package com.miritec.android.ui.family;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.Invite;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;

/**
 * About a member invited to a circle who has not joined yet: Resend sends the invite again.
 */
public class FamilyInviteDialogs extends DialogFragment {
    /**
     * Argument keys: the private show writes them, and onCreateDialog reads them back.
     */
    private static final String ARG_CIRCLE_ID = "circleId";
    private static final String ARG_MEMBER_ID = "memberId";
    private static final String ARG_MESSAGE = "message";

    /** The invite is still pending (a tap on the invited member). */
    public static void show(FragmentManager fragmentManager, String circleId, String memberId) {
        // Both entry points differ only in the message resource they pass.
        show(fragmentManager, circleId, memberId, R.string.invite_pending_message);
    }

    /** Asks to resend the invite (from a reminder to resend it). */
    public static void showResendInviteDialog(FragmentManager fragmentManager, String circleId, String memberId) {
        show(fragmentManager, circleId, memberId, R.string.invite_resend_message);
    }

    private static void show(FragmentManager fragmentManager, String circleId, String memberId, int message) {
        Bundle args = new Bundle();
        args.putString(ARG_CIRCLE_ID, circleId);
        args.putString(ARG_MEMBER_ID, memberId);
        args.putInt(ARG_MESSAGE, message);
        FamilyInviteDialogs dialog = new FamilyInviteDialogs();
        dialog.setArguments(args);
        dialog.show(fragmentManager, "FamilyInviteDialogs");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String circleId = getArguments().getString(ARG_CIRCLE_ID);
        Circle circle = CircleManager.getInstance(getActivity()).getCircle(circleId);
        // A circle or member that is no longer known gives a null member. The message then gets ""
        // as the name, and Resend passes the null member on unchanged.
        final FamilyMember member = circle == null ? null : circle.getFamilyMember(getArguments().getString(ARG_MEMBER_ID));
        String name = member == null ? "" : member.getFirstName();
        // The message resource must take one string argument, which is filled with the first name.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(getArguments().getInt(ARG_MESSAGE), name))
                .setPositiveButton(R.string.invite_resend, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the circle id and member captured when the dialog was built, and
                        // reads the activity at tap time.
                        Invite.asyncResendInvite(getActivity(), circleId, member, null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
