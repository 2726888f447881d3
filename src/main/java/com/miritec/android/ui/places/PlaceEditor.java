/*
 * Lets the user name a new place and saves it to a circle with a fixed radius. The static starters
 * build an intent carrying the circle id plus an optional point, name and type. onCreate takes the
 * point from the intent, else the user's member location, else the sticky location, and displays
 * it. The save click checks the name and point. SaveTask then posts the place, asks UpdateService
 * to refresh that circle's places and closes the screen, or shows a toast on failure.
 */
package com.miritec.android.ui.places;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.location.LocationDispatch;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.Place;
import com.miritec.android.models.gson.Places;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.services.UpdateService;
import com.miritec.android.ui.map.base.MapConstants;
import com.miritec.android.utils.HttpStatusUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Adds a place to a circle: its name, at the point given, else where the user is, with the
 * default radius.
 */
public class PlaceEditor extends AppCompatActivity {
    private static final String EXTRA_CIRCLE_ID = "circleId";
    private static final String EXTRA_POINT = "point";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_TYPE = "type";

    private LatLng mPoint;

    public static Intent createIntent(Context context, String circleId) {
        Intent intent = new Intent(context, PlaceEditor.class);
        intent.putExtra(EXTRA_CIRCLE_ID, circleId);
        return intent;
    }

    /**
     * Uses the circle that is active when the intent is built, not when the place is saved.
     */
    private static Intent createIntent(Context context) {
        return createIntent(context, CircleManager.getInstance(context).getActiveCircleId());
    }

    public static void start(Activity activity) {
        activity.startActivity(createIntent(activity));
    }

    public static void start(Activity activity, LatLng point) {
        // The point travels as a two-element double array, latitude first. A null point adds a
        // null extra, which onCreate reads as no point.
        activity.startActivity(createIntent(activity).putExtra(EXTRA_POINT, point == null ? null
                : new double[] {point.latitude, point.longitude}));
    }

    public static void start(Context context, String placeName, Place.Type type) {
        Intent intent = createIntent(context).putExtra(EXTRA_NAME, placeName).putExtra(EXTRA_TYPE, type.id);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_editor);
        final EditText name = (EditText) findViewById(R.id.place_name);
        name.setText(getIntent().getStringExtra(EXTRA_NAME));
        double[] point = getIntent().getDoubleArrayExtra(EXTRA_POINT);
        FamilyMember me = CircleManager.getInstance(this).getMe();
        // The member's own location wins over the sticky location. With neither available, and no
        // point in the intent, mPoint stays null.
        Location here = me != null && me.location != null ? me.location : LocationDispatch.getStickyLocation(this);
        // A point from the intent wins over any location. mPoint is displayed with Locale.US, so
        // the decimal separator is always a dot; for example, 35.681236 shows as 35.68124.
        if (point != null) {
            mPoint = new LatLng(point[0], point[1]);
        } else if (here != null) {
            mPoint = new LatLng(here.getLatitude(), here.getLongitude());
        }
        ((TextView) findViewById(R.id.place_point)).setText(mPoint == null ? getString(R.string.place_no_location)
                : String.format(Locale.US, "%.5f, %.5f", mPoint.latitude, mPoint.longitude));
        findViewById(R.id.place_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String placeName = name.getText().toString().trim();
                // A name that is blank after trimming, or no point at all, stops the save with a
                // toast and sends no request.
                if (TextUtils.isEmpty(placeName) || mPoint == null) {
                    Toast.makeText(PlaceEditor.this, R.string.place_missing, Toast.LENGTH_LONG).show();
                    return;
                }
                new SaveTask().execute(placeName);
            }
        });
    }

    private class SaveTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Read from the starting intent when the task is created. Every intent built by
         * createIntent carries it.
         */
        private final String mCircleId = getIntent().getStringExtra(EXTRA_CIRCLE_ID);

        @Override
        protected Boolean doInBackground(String... name) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("name", name[0]);
            params.put("latitude", String.valueOf(mPoint.latitude));
            params.put("longitude", String.valueOf(mPoint.longitude));
            // Every place saved here gets the radius at index 1 of MapConstants.radiusArray. The
            // type falls back to Place.Type.OTHER when the intent has none, as with either
            // start(Activity) overload.
            params.put("radius", String.valueOf(MapConstants.radiusArray[1]));
            params.put("type", String.valueOf(getIntent().getIntExtra(EXTRA_TYPE, Place.Type.OTHER.id)));
            try {
                // Any exception, a failed request included, becomes false, so the user sees one
                // generic error. The response body is not read.
                return HttpStatusUtils.isSuccess(ApiClient.post(PlaceEditor.this, String.format(Places.BASE_URL, mCircleId), params).statusCode);
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            if (!saved) {
                Toast.makeText(PlaceEditor.this, R.string.general_communication_error, Toast.LENGTH_LONG).show();
                return;
            }
            // Only after a success is a places refresh requested for the same circle and the
            // screen closed. On failure the screen stays open for another try.
            UpdateService.requestPlaces(PlaceEditor.this, mCircleId);
            finish();
        }
    }
}
