/*
 * Builds a multi-choice dialog for one place, with an arrives row and a leaves row for each other
 * circle member, prefilled from PlacesProvider rows keyed by circle, member and place. Confirming
 * writes one row per member, marked dirty, then starts a PlacesSyncService sync for the circle.
 * The static entry points show the dialog directly, and the fragment path builds the same dialog
 * through create. Invited members and the given user are left out, so the list of rows can be
 * empty.
 */
package com.miritec.android.ui.zonealerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.Place;
import com.miritec.android.places.PlacesProvider;
import com.miritec.android.places.PlacesSyncService;

import java.util.ArrayList;
import java.util.List;

/**
 * The alerts of one place: for each other member of the circle, whether the user hears when they
 * arrive at it and when they leave it. Changes go to PlacesProvider and on to the server. From a
 * link, whose screen finishes at once, the current circle's first place shows on the map.
 */
public class ZoneAlertHelper extends DialogFragment {

    /**
     * Uses the active circle's id. A null user leaves no one out by id, so every member who is not
     * invited is listed.
     */
    public static void showPlaceAlert(FragmentActivity activity, Place place, FamilyMember user) {
        show(activity, place, CircleManager.getInstance(activity).getActiveCircleId(), user == null ? null : user.getId());
    }

    /**
     * Takes the circle id from the caller and leaves out the current user when one is known.
     */
    public static void launch(Activity activity, Place place, String circleId) {
        FamilyMember me = CircleManager.getInstance(activity).getMe();
        show(activity, place, circleId, me == null ? null : me.getId());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The current circle and the current user are read afresh each time the dialog is created.
        Circle circle = CircleManager.getInstance(getActivity()).getCircle();
        FamilyMember me = CircleManager.getInstance(getActivity()).getMe();
        if (circle == null || circle.getPlaces() == null || circle.getPlaces().size() == 0) {
            // nothing to show: no dialog, and the fragment goes
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return null;
        }
        // Only the circle's first place is shown, and its id is passed on so that create looks the
        // same circle up again.
        return create(getActivity(), circle.getPlaces().get(0), circle.getId(), me == null ? null : me.getId());
    }

    private static void show(Activity activity, Place place, String circleId, String userId) {
        AlertDialog dialog = create(activity, place, circleId, userId);
        // create gives null when the circle id is unknown, and then nothing shows.
        if (dialog != null) {
            dialog.show();
        }
    }

    private static AlertDialog create(final Activity activity, final Place place, final String circleId, String userId) {
        Circle circle = CircleManager.getInstance(activity).getCircle(circleId);
        if (circle == null) {
            return null;
        }
        // Index i in members matches rows 2i and 2i+1 below, and the same indexes are used again
        // when saving.
        final List<FamilyMember> members = new ArrayList<FamilyMember>();
        for (FamilyMember member : circle.getFamilyMembers()) {
            if (!member.getId().equals(userId) && member.getState() != FamilyMember.State.INVITED) {
                members.add(member);
            }
        }
        // Two rows per member: arrives, then leaves.
        String[] rows = new String[2 * members.size()];
        final boolean[] checked = new boolean[rows.length];
        ContentResolver cr = activity.getContentResolver();
        for (int i = 0; i < members.size(); i++) {
            String name = members.get(i).getFirstName();
            rows[2 * i] = activity.getString(R.string.zone_alert_arrives, name);
            rows[2 * i + 1] = activity.getString(R.string.zone_alert_leaves, name);
            // A member with no stored row keeps both boxes unchecked. Only the first matching row
            // is read.
            Cursor cursor = cr.query(PlacesProvider.CONTENT_URI, new String[] {"arrives", "leaves"},
                    "circle_id = ? AND member_id = ? AND place_id = ?", new String[] {circleId, members.get(i).getId(), place.getPid()}, null);
            if (cursor.moveToFirst()) {
                checked[2 * i] = cursor.getInt(0) != 0;
                checked[2 * i + 1] = cursor.getInt(1) != 0;
            }
            cursor.close();
        }
        return new AlertDialog.Builder(activity)
                .setTitle(place.getName())
                .setMultiChoiceItems(rows, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Toggles are recorded in the same array the rows were prefilled from, and
                        // OK reads that array.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every listed member's row is written, whether changed or not, with its
                        // two flags taken from the pair at 2i and 2i+1.
                        for (int i = 0; i < members.size(); i++) {
                            ContentValues values = new ContentValues();
                            values.put("circle_id", circleId);
                            values.put("member_id", members.get(i).getId());
                            values.put("place_id", place.getPid());
                            values.put("place_name", place.getName());
                            values.put("place_type", place.type);
                            values.put("arrives", checked[2 * i]);
                            values.put("leaves", checked[2 * i + 1]);
                            values.put("dirty", true);
                            activity.getContentResolver().insert(PlacesProvider.CONTENT_URI, values);
                        }
                        // The sync starts once, after all rows are inserted, for the circle the
                        // rows were written under.
                        PlacesSyncService.startSync(activity, circleId, true);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
