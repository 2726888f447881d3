/*
 * Shows one crime's details in a dialog. show puts the id into the fragment's arguments.
 * onCreateDialog builds the dialog with a loading message and starts an AsyncTask that fetches the
 * crime with ApiClient on a background thread. Back on the main thread, the title and message are
 * replaced with the result or with a failure text.
 */
package com.miritec.android.ui.crime;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;

import com.miritec.android.R;
import com.miritec.android.data.safety.Crime;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.Logger;

/**
 * The details of a crime of the crime map layer, read from the server by its id.
 */
public class CrimeDetailDialog {
    /**
     * The crime id is formatted into %s, so id 42 ends the path in /crimes/42.
     */
    private static final String CRIME_URL = "https://api.example/v3/crimes/%s";
    private static final String ARG_CRIME_ID = "crimeId";

    public static void show(FragmentManager fragmentManager, String crimeId) {
        Bundle args = new Bundle();
        args.putString(ARG_CRIME_ID, crimeId);
        DetailFragment dialog = new DetailFragment();
        dialog.setArguments(args);
        dialog.show(fragmentManager, "CrimeDetailDialog");
    }

    public static class DetailFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.crime_detail_title)
                    .setMessage(R.string.crime_detail_loading)
                    .setPositiveButton(R.string.ok, null)
                    .create();
            new AsyncTask<String, Void, Crime>() {
                @Override
                protected Crime doInBackground(String... ids) {
                    try {
                        // Any failure, whether from the request or from building a Crime from the
                        // JSON, is logged and turned into null, so onPostExecute shows the failure
                        // text.
                        return new Crime(ApiClient.get(dialog.getContext(), String.format(CRIME_URL, ids[0])).json);
                    } catch (Exception e) {
                        Logger.error("CrimeDetailDialog", "Cannot load crime " + ids[0], e);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Crime crime) {
                    // An empty id is handled the same way as a failed load.
                    if (crime == null || crime.id.isEmpty()) {
                        dialog.setMessage(dialog.getContext().getString(R.string.crime_detail_failed));
                        return;
                    }
                    dialog.setTitle(crime.type);
                    dialog.setMessage(crime.description + "\n" + crime.address + "\n"
                            + DateUtils.formatDateTime(dialog.getContext(), crime.incidentDate * 1000, DateUtils.FORMAT_SHOW_DATE));
                }
            }.execute(getArguments().getString(ARG_CRIME_ID));
            return dialog;
        }
    }
}
