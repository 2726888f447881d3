/*
 * Lets the user create a place from a map centred on the best known location, a name field and an
 * address field. onCreate builds a default Place at the resolved point using the second entry of
 * MapConstants.radiusArray, adds a map fragment when Google Play services are available, and binds
 * the click listeners. onResume then attaches the map, whose camera changes go to
 * CameraChangeListener. An address picker result with request code 1 updates the text and starts
 * an AddressLookupTask. Saving runs a SavePlaceTask that reports to PlaceSaveCallback. The
 * package-visible fields can be read and set by the helper classes that receive this activity.
 */
package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.R;
import com.miritec.android.data.AppSettings;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.fue.MapScreen.QuestionsMapActivity;
import com.miritec.android.location.LocationDispatch;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.Place;
import com.miritec.android.places.AddressPicker;
import com.miritec.android.swrve.SwrveConfig;
import com.miritec.android.swrve.SwrveFeature;
import com.miritec.android.swrve.SwrveString;
import com.miritec.android.ui.BackgroundTaskListener;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.ui.map.base.MapConstants;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.DisplayUtils;

import java.util.Locale;

public class OnboardingAddPlaceActivity extends NewBaseFragmentActivity {

    private static final String EXTRA_START_COMPONENT = "EXTRA_START_COMPONENT";

    /**
     * Records the caller's canonical class name so that onBackPressed can match the exit animation
     * to it.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, OnboardingAddPlaceActivity.class);
        intent.putExtra(EXTRA_START_COMPONENT, context.getClass().getCanonicalName());
        return intent;
    }

    /**
     * Set by setupMap. It stays null while the map fragment is absent or not yet able to return a
     * map.
     */
    GoogleMap map;
    private SupportMapFragment mapFragment;
    /**
     * The place being created. It is built in onCreate and given its final name in savePlace.
     */
    Place place;
    private AddressLookupTask addressTask;
    private SavePlaceTask saveTask;
    private View cancelButton;
    private View saveButton;
    TextView addressView;
    View placeContainer;
    private EditText nameEdit;
    /**
     * When true, onResume sets RESULT_OK and finishes instead of setting up the map.
     */
    boolean resultReady = false;
    boolean addressPicked;
    private String startComponent;
    /**
     * The listeners are built at field initialisation, each holding this activity.
     */
    private View.OnClickListener saveClickListener = new SaveClickListener(this);
    private View.OnClickListener cancelClickListener = new CancelClickListener(this);
    private BackgroundTaskListener<Place> saveCallback = new PlaceSaveCallback(this);
    private GoogleMap.OnCameraChangeListener cameraListener = new CameraChangeListener(this);
    private final MapLocation.AddressUpdateListener addressListener = new AddressUpdateListener(this);

    /**
     * Tries the sources in order: the current member's location, the sticky location from
     * LocationDispatch, the newer of the network and GPS last-known fixes, and finally an empty
     * Location. For example, a network fix at time 2000 and a GPS fix at 1500 picks the network
     * fix. Equal times pick GPS, because the comparison is strict.
     */
    private LatLng resolveLocation(FamilyMember currentMember) {
        Location currentLocation = null;
        if (currentMember != null && currentMember.getLocation() != null) {
            currentLocation = currentMember.getLocation();
        }

        if (currentLocation == null) {
            currentLocation = LocationDispatch.getStickyLocation(this);
        }

        if (currentLocation == null) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location locationNetwork = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location locationGps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (locationNetwork != null && locationGps != null) {
                currentLocation = locationNetwork.getTime() > locationGps.getTime()
                        ? locationNetwork : locationGps;
            } else if (locationNetwork != null) {
                currentLocation = locationNetwork;
            } else if (locationGps != null) {
                currentLocation = locationGps;
            }
        }

        if (currentLocation == null) {
            // Last resort, so MapLocation always receives a non-null Location.
            currentLocation = new Location("");
        }

        return new MapLocation(currentLocation).getPoint();
    }

    @Override
    public int getLayout() {
        return R.layout.onboarding_add_place;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 1 is handled. The address is read with
        // AddressPicker.getAddress.
        if (requestCode == 1 &&
                resultCode == Activity.RESULT_OK) {
            String address = AddressPicker.getAddress(data);
            addressView.setText(address);

            addressPicked = true;

            // For a place without a specified address, any pending address update is cancelled
            // before the picked address is acted on.
            if (place != null && !place.isAddressSpecified()) {
                place.cancelAddressUpdate(this, addressListener);
            }

            // A forward lookup runs only when the view is enabled and the address is non-empty and
            // not the placeholder text. An empty address just cancels a running lookup. The
            // placeholder text does neither.
            if (addressView.isEnabled() && !TextUtils.isEmpty(address)
                    && !address.equals(getString(R.string.add_place_address_placeholder))) {
                lookupAddress(address);
            } else if (TextUtils.isEmpty(address)) {
                cancelAddressTask();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The exit is chosen by launcher. From the place overview it uses the overview back
        // animation. From the questions map it exits downward. From the family overview, or
        // anywhere else, it slides out to the right.
        setResult(Activity.RESULT_CANCELED);
        finish();
        if (!OnboardingAddFamilyOverviewActivity.class.getCanonicalName().equals(startComponent)) {
            if (!OnboardingAddPlaceOverviewActivity.class.getCanonicalName().equals(startComponent)) {
                if (!QuestionsMapActivity.class.getCanonicalName().equals(startComponent)) {
                    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                } else {
                    overridePendingTransition(0, R.anim.onboarding_exit_down);
                }
            } else {
                overridePendingTransition(R.anim.overview_back_enter, R.anim.overview_back_exit);
            }
        } else {
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startIntent = getIntent();
        startComponent = startIntent.getStringExtra(EXTRA_START_COMPONENT);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        String currentMemberId = UserManager.getInstance(this).getUserId();
        CircleManager im = CircleManager.getInstance(this);

        FamilyMember currentMember = im.getCurrentMember();
        LatLng center = resolveLocation(currentMember);
        // Starts with the default place name, the second radius in MapConstants.radiusArray and
        // the current user's id. The name is replaced in savePlace.
        place = new Place(getString(R.string.default_place_name), "", null, MapConstants.radiusArray[1], currentMemberId);
        place.setPoint(center);
        // Without Google Play services the map holder is swapped for a no-map view and mapFragment
        // stays null, so setupMap does nothing.
        int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (availability != ConnectionResult.SUCCESS) {
            findViewById(R.id.add_place_map_holder).setVisibility(View.GONE);
            findViewById(R.id.add_place_no_map).setVisibility(View.VISIBLE);
        } else {
            GoogleMapOptions options = new GoogleMapOptions()
                    .rotateGesturesEnabled(false)
                    .scrollGesturesEnabled(true)
                    .tiltGesturesEnabled(false)
                    .zoomControlsEnabled(false)
                    .zoomGesturesEnabled(true);
            // The camera opens on the resolved point at zoom 14.
            if (place.getPoint() != null) {
                options.camera(CameraPosition.fromLatLngZoom(place.getPoint(), 14f));
            }
            // A map fragment already in the container is reused, so that a second one is not
            // added.
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.add_place_map_container);
            if (mapFragment == null) {
                mapFragment = SupportMapFragment.newInstance(options);
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.add_place_map_container, mapFragment)
                        .commit();
            }
        }
        // The header shows localized text only when overviews are disabled and the settings do not
        // mark the header as hidden. Otherwise the whole header is hidden.
        if (!SwrveConfig.isEnabled(SwrveFeature.OnboardingOverviewsEnable)
                && !AppSettings.isOnboardingHeaderHidden(this)) {
            TextView tvHeader = (TextView) findViewById(R.id.add_place_header_text);
            tvHeader.setText(SwrveConfig
                    .getString(this, Locale.getDefault().getDisplayLanguage(), SwrveString.OnboardingAddPlaceHeader));
        } else {
            findViewById(R.id.add_place_header).setVisibility(View.GONE);
        }
        placeContainer = findViewById(R.id.add_place_container);
        nameEdit = (EditText) findViewById(R.id.place_name_edit);
        addressView = (TextView) findViewById(R.id.add_place_address);
        addressView.setOnClickListener(new AddPlaceClickListener(this));
        saveButton = findViewById(R.id.add_place_save);
        saveButton.setOnClickListener(saveClickListener);
        cancelButton = findViewById(R.id.add_place_cancel);
        cancelButton.setOnClickListener(cancelClickListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (place != null) {
            // Stops the address update that was registered with this activity's listener.
            place.cancelAddressUpdate(this, addressListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, including the return from the address picker.
        Analytics.logEvent("create-place-add");
        if (!resultReady) {
            setupMap();
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void cancelAddressTask() {
        // Only a running task is cancelled. A pending or finished task is left alone.
        if (addressTask != null && addressTask.getStatus() == AsyncTask.Status.RUNNING) {
            addressTask.cancel(true);
        }
    }

    public static void start(Fragment onboardingPlacesFragment, int requestCode) {
        onboardingPlacesFragment.startActivityForResult(createIntent(onboardingPlacesFragment.getActivity()),
                requestCode);
        // The push transition is applied to the fragment's host activity.
        onboardingPlacesFragment.getActivity().overridePendingTransition(R.anim.onboarding_push_enter, R.anim.onboarding_push_exit);
    }

    private void lookupAddress(String address) {
        // A running lookup is cancelled before the new one starts.
        cancelAddressTask();
        addressTask = new AddressLookupTask(this);
        addressTask.execute(address);

    }

    final void savePlace() {
        // The name is trimmed, so a name made only of spaces counts as empty and shows a centred
        // toast.
        String name = nameEdit.getText().toString().trim();

        if (!TextUtils.isEmpty(name)) {
            // A new save starts only when there is no task yet or the previous one has finished,
            // so taps made while a save is running are ignored.
            if (saveTask == null || saveTask.isFinished()) {
                place.setName(name);
                saveTask = new SavePlaceTask(this, place, saveCallback);
                saveTask.execute();
            }
        } else {
            Toast toast = Toast.makeText(this, R.string.add_place_enter_name, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    final void setupMap() {
        // Runs only while map is null, so once a map is attached later resumes skip it. If getMap
        // returns null, the next resume tries again.
        if (mapFragment != null && map == null) {
            map = mapFragment.getMap();
            if (map != null) {
                map.setMyLocationEnabled(true);
                UiSettings uiSettings = map.getUiSettings();
                uiSettings.setMyLocationButtonEnabled(true);
                map.setOnCameraChangeListener(cameraListener);

                int mapControlsPadding = getResources().getDimensionPixelSize(R.dimen.onboarding_map_controls_padding);
                // Horizontal padding is the controls padding minus 10dp, and vertical padding is
                // 60dp. For example, at density 2 with a 48px controls padding, this gives 48 - 20
                // = 28px left and right and 120px top and bottom.
                int paddingLeft = mapControlsPadding - DisplayUtils.dpToPx(this, 10);
                int paddingTop = DisplayUtils.dpToPx(this, 60);
                map.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
            }

        }
    }

    final void startAddressUpdate() {
        // Address updates start only for a place with a valid location.
        if (place != null && place.hasValidLocation()) {
            place.startAddressUpdate(this, addressListener);
        }
    }
}
