/*
 * Lists a circle member's location history as text rows. onCreate titles the screen with the
 * member's first name and starts LoadTask with the history URL for the circle and member. The task
 * fetches the JSON on a background thread and turns each location into a "place, newline, date and
 * time" row, in the reverse of the server's order. onPostExecute then sets the rows as the list
 * adapter. Any failure shows a toast over an empty list.
 */
package com.miritec.android.ui.history;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.HttpStatusUtils;
import com.miritec.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A member's location history in a circle, newest first: where they were and when.
 */
public class HistoryLauncher extends ListActivity {
    /**
     * Filled by String.format in onCreate with the circle id first and the member id second.
     */
    private static final String HISTORY_URL = "https://api.example/v3/circles/%s/members/%s/history";
    private static final String EXTRA_CIRCLE_ID = "circleId";
    private static final String EXTRA_MEMBER_ID = "memberId";

    public static void start(Activity activity, String circleId, String memberId) {
        Intent intent = new Intent(activity, HistoryLauncher.class);
        intent.putExtra(EXTRA_CIRCLE_ID, circleId);
        intent.putExtra(EXTRA_MEMBER_ID, memberId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String circleId = getIntent().getStringExtra(EXTRA_CIRCLE_ID);
        String memberId = getIntent().getStringExtra(EXTRA_MEMBER_ID);
        // The member is looked up by id alone, without the circle. An unknown member leaves an
        // empty name in the title.
        FamilyMember member = CircleManager.getInstance(this).getMemberById(memberId);
        setTitle(getString(R.string.history_title, member == null ? "" : member.getFirstName()));
        new LoadTask().execute(String.format(HISTORY_URL, circleId, memberId));
    }

    private class LoadTask extends AsyncTask<String, Void, List<String>> {
        @Override
        protected List<String> doInBackground(String... urls) {
            List<String> rows = new ArrayList<String>();
            try {
                ApiResponse response = ApiClient.get(HistoryLauncher.this, urls[0]);
                // A status that is not a success is logged and returns null, which onPostExecute
                // turns into a toast.
                if (!HttpStatusUtils.isSuccess(response.statusCode)) {
                    Logger.error("HistoryLauncher", "Cannot load history: " + response.statusCode);
                    return null;
                }
                JSONArray locations = response.json.optJSONArray("locations");
                // Walks from the last entry down. With 3 entries, i takes 2, 1, 0. With no
                // "locations" array, i starts at -1 and no row is added.
                for (int i = locations == null ? -1 : locations.length() - 1; i >= 0; i--) {
                    JSONObject l = locations.getJSONObject(i);
                    String place = l.optString("address1");
                    if (TextUtils.isEmpty(place)) {
                        // With no street address, the row shows the coordinates to five decimals.
                        // Locale.US keeps the decimal separator a dot in every locale, e.g.
                        // "52.52001, 13.40495".
                        place = String.format(Locale.US, "%.5f, %.5f", l.optDouble("latitude"), l.optDouble("longitude"));
                    }
                    // The timestamp is in seconds and DateUtils takes milliseconds, so it is
                    // multiplied by 1000. A missing timestamp becomes 0, the epoch.
                    rows.add(place + "\n" + DateUtils.formatDateTime(HistoryLauncher.this, l.optLong("timestamp") * 1000,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                }
            } catch (Exception e) {
                // Any exception, such as bad JSON or a failed request, ends as null, the same as a
                // bad status.
                Logger.error("HistoryLauncher", "Cannot load history", e);
                return null;
            }
            return rows;
        }

        @Override
        protected void onPostExecute(List<String> rows) {
            // Null means the load failed. An empty adapter is still set so the list is not left
            // without one.
            if (rows == null) {
                Toast.makeText(HistoryLauncher.this, R.string.server_fail_message, Toast.LENGTH_LONG).show();
                rows = new ArrayList<String>();
            }
            setListAdapter(new ArrayAdapter<String>(HistoryLauncher.this, android.R.layout.simple_list_item_1, rows));
        }
    }
}
