/*
 * Lets the user pick a reminder location from a name field, a map and two transition buttons, then
 * returns the name, latitude, longitude and transition to the caller as an activity result.
 * start() packs an initial ReminderLocation into extras that onCreate reads back into a Place, and
 * saveResult writes the same keys back out. The map is centered on the place if it is valid;
 * otherwise it uses the last fused location, connecting the API client first when needed, and
 * onConnected finishes that same path. Typed names go to an AddressResolveTask, and failed lookups
 * fall back to onAddressResolveError, which fills in a fallback name.
 */
package com.miritec.android.reminders;

import com.miritec.android.R;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.models.gson.Place;
import com.miritec.android.models.gson.ReminderLocation;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.KeyboardUtils;
import com.miritec.android.utils.Logger;

public class LocationPickerActivity extends NewBaseFragmentActivity implements GoogleApiClient.ConnectionCallbacks,
                                                                               GoogleApiClient.OnConnectionFailedListener,
                                                                               OnMapReadyCallback {
  private static final String TAG                   = "LocationPickerActivity";
  /**
   * Message id that startAddressUpdates posts to timeoutHandler with a 5000 ms delay.
   */
  private static final int    ADDRESS_UPDATE_TIMEOUT_MSG_ID = 1000;

  /**
   * Fixed zoom used by every moveCamera call, whether the point came from the place or from the
   * last fused location.
   */
  private static final float DEFAULT_ZOOM_LEVEL = 14;

  EditText                    nameEditText;
  GoogleMap                   map;
  View                        mapOverlay;

  /**
   * Set when an initial name extra is present, and read by onPrepareOptionsMenu to show or hide
   * Done.
   */
  boolean                     hasInitialName;
  Place                       place;
  /**
   * Geofence transition type that is returned to the caller; a missing extra reads as 0 and
   * becomes GEOFENCE_TRANSITION_ENTER in onCreate.
   */
  int                         transition;
  Handler                     timeoutHandler;

  private View                        addressRow;
  private TextView                    addressLabel;
  private Button                      currentLocationButton;
  private Button                      customLocationButton;
  private AddressResolveTask          addressTask;
  private GoogleApiClient             apiClient;
  private SupportMapFragment          mapFragment;

  private View.OnClickListener        addressClickListener = new AddressClickListener(this);
  /**
   * Kept final because the same instance must be passed to cancelAddressUpdate in onDestroy to
   * undo startAddressUpdate.
   */
  private final MapLocation.AddressUpdateListener addressUpdateListener= new MapAddressUpdateListener(this);
  private GoogleMap.OnCameraChangeListener cameraChangeListener = new MapCameraChangeListener(this);
  /**
   * Package-visible so that onAddressResolveError can remove and re-add this exact instance.
   */
  TextWatcher                         textWatcher          = new NameTextWatcher(this);

  /**
   * Uses the same extra keys that onCreate reads and saveResult writes. With a null initialValue
   * no extras are added, so getExtras() in onCreate returns null.
   */
  public static void start(final Activity activity, final int requestCode, final ReminderLocation initialValue) {
    final  Intent intent  = new Intent(activity, LocationPickerActivity.class);
    if (initialValue != null) {
      intent.putExtra("location_name", initialValue.getName());
      intent.putExtra("location_latitude", initialValue.getLatitude());
      intent.putExtra("location_longitude", initialValue.getLongitude());
      intent.putExtra("location_transition", initialValue.getTransitionAlert());
    }
    activity.startActivityForResult(intent, requestCode);
    activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
  }

  @Override
  public int getLayout(){
    return R.layout.hzn_activity_fragment;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Called after super so the closing animation slides the opposite way to the opening one set
    // in start().
    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
  }

  ///////////////////////
  // Google Play Services connection
  ///////////////////////
  @Override
  public void onConnected(final Bundle bundle) {
    // connect() is only called from onMapReady after map is stored, so moveCamera has a map to act
    // on here.
    final Location loc = LocationServices.FusedLocationApi.getLastLocation(apiClient);

    if (loc == null) {
      Logger.warn(TAG, "Last location returned by FusedLocationApi was null");
      onAddressResolveError();
    } else {
      LatLng point = new LatLng(loc.getLatitude(), loc.getLongitude());

      setPlacePoint(point);
      moveCamera(point);
    }
  }
  /**
   * Suspension and failure are ignored; the place keeps whatever point it already has.
   */
  @Override
  public void onConnectionSuspended(final int result) {}
  @Override
  public void onConnectionFailed(final ConnectionResult connectionResult) {}
  ///////////////////////

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getSupportActionBar().setTitle(getString(R.string.hzn_reminder_location_title));

    final ViewGroup root    = (ViewGroup) findViewById(R.id.fragment_holder);
    final View      content = getLayoutInflater().inflate(R.layout.hzn_activity_location_picker, root, true);
    // Takes focus when there is no initial name, so the name field is not focused on open.
    final View      dummy   = content.findViewById(R.id.dummy_focus);

    nameEditText  = (EditText) content.findViewById(R.id.location_name);
    place         = new Place();

    // Process any initial name or location that might have been passed in.
    final Bundle intentExtras = getIntent().getExtras();

    final String currentLocationName;

    // Null when start() was given no initial location; name, place and transition then keep their
    // defaults.
    if (intentExtras == null) {
      currentLocationName = null;
    } else {
      currentLocationName = intentExtras.getString("location_name");

      if (currentLocationName != null) {
        nameEditText.setText(currentLocationName);
        hasInitialName = true;
      }

      // Missing keys read as 0.0 and 0, so a bundle holding only a name still yields coordinates
      // of 0.0 and 0.0 in the place.
      final double initialLatitude    = intentExtras.getDouble("location_latitude");

      final double initialLongitude   = intentExtras.getDouble("location_longitude");

      final int    initialTransition  = intentExtras.getInt("location_transition");

      place.setName(currentLocationName);
      place.setLatitude(initialLatitude);
      place.setLongitude(initialLongitude);
      transition = initialTransition;
    }

    // 0 matches no Geofence transition constant, so it means unset; for example, a fresh picker
    // starts with ENTER.
    if (transition == 0) {
      transition = Geofence.GEOFENCE_TRANSITION_ENTER;
    }

    nameEditText.setOnEditorActionListener(new NameEditorActionListener(this));
    nameEditText.addTextChangedListener(textWatcher);

    // Set up the transition buttons.
    currentLocationButton = (Button) findViewById(((R.id.current_location)));
    customLocationButton  = (Button) findViewById(((R.id.custom_location)));

    // Must run after both buttons are looked up, because it sets their enabled state and text
    // color.
    updateTransitionButtons(transition);

    currentLocationButton.setOnClickListener(new CurrentLocationClickListener(this));
    customLocationButton.setOnClickListener(new CustomLocationClickListener(this));

    mapOverlay = findViewById(R.id.map_overlay);

    // isEmpty covers both null and an empty name.
    if (TextUtils.isEmpty(currentLocationName)) {
      dummy.requestFocus();
    }

    // Runs on the main looper, so the address-update timeout is handled on the UI thread.
    timeoutHandler = new TimeoutHandler(this, getMainLooper());

    // Now set up the map fragment.
    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
      final GoogleMapOptions mapOptions = new GoogleMapOptions();

      mapOptions.rotateGesturesEnabled(false)
                .scrollGesturesEnabled(true)
                .tiltGesturesEnabled(false)
                .zoomControlsEnabled(false)
                .zoomGesturesEnabled(true);

      // Reuses a fragment restored after recreation, so a second map fragment is not added on top
      // of it.
      mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_map);
      if (mapFragment == null) {
        mapFragment = SupportMapFragment.newInstance(mapOptions);

        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_map, mapFragment).commit();
      }
      // Ready callback goes to onMapReady, which reads apiClient; apiClient is built at the end of
      // this method and must exist before that callback arrives.
      mapFragment.getMapAsync(this);
    }

    // Set up the address row.
    addressRow = content.findViewById(R.id.address_row);
    addressLabel = (TextView) content.findViewById(R.id.address_label);

    // The address row only appears, and the label only responds to clicks, when an initial name
    // was passed in.
    if (currentLocationName == null) {
      addressRow.setVisibility(View.GONE);
      addressLabel.setVisibility(View.GONE);
    } else {
      addressLabel.setOnClickListener(addressClickListener);
    }

    // Built but not connected here; connect() is only issued from onMapReady when the place has no
    // valid location.
    apiClient = new GoogleApiClient.Builder(this)
        .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                    .build();
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    super.onCreateOptionsMenu(menu);

    final MenuInflater      inflater = getMenuInflater();

    // Reuses the profile menu and relabels its edit item as Done; onOptionsItemSelected maps that
    // item to saveResult.
    inflater.inflate(R.menu.profile_menu, menu);

    final MenuItem doneItem = menu.findItem(R.id.menu_client_details_edit);
    doneItem.setTitle(R.string.hzn_reminder_location_done);

    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (place != null) {
      // Cancel any address update.
      place.cancelAddressUpdate(this, addressUpdateListener);
    }

    // Disconnects only a client that is connected or connecting; one that was never connected is
    // left alone.
    if (apiClient.isConnected() || apiClient.isConnecting()) {
      apiClient.disconnect();
    }

    // Stops a running name lookup so it does not report back to a destroyed activity.
    cancelAddressTask();
  }

  ///////////////////////
  // Google Maps initialization
  ///////////////////////
  @Override
  public void onMapReady(final GoogleMap map) {
    map.setMyLocationEnabled(true);
    // Listener and map field are set before any camera move below, so the first move already
    // reaches cameraChangeListener.
    map.setOnCameraChangeListener(cameraChangeListener);
    this.map = map;

    // With no valid location, the device's last fused location is used if the client is connected.
    // Otherwise connect() is issued, and onConnected repeats these steps once the connection
    // succeeds.
    if (!place.hasValidLocation()) {
      Logger.debug(TAG, "Place has invalid location, get last known location...");

      if (apiClient.isConnected()) {
        final Location loc = LocationServices.FusedLocationApi.getLastLocation(apiClient);

        if (loc == null) {
          Logger.debug(TAG, "getLastLocation=null, unknown address.");
          // No fix is known, so the name falls back to the unknown-location text.
          onAddressResolveError();
        } else {
          final LatLng point = new LatLng(loc.getLatitude(), loc.getLongitude());

          setPlacePoint(point);
          moveCamera(point);
        }
      } else {
        apiClient.connect();
      }
    } else {
      // A valid place only moves the camera; the place itself is left unchanged.
      moveCamera(place.getPoint());
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Return value of super is ignored; only the Done item counts as handled here.
    super.onOptionsItemSelected(item);

    boolean handled;
    switch (item.getItemId()) {
      case R.id.menu_client_details_edit:
        saveResult();
        handled = true;
        break;
      default:
        handled = false;
        break;
    }

    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    super.onPrepareOptionsMenu(menu);

    final MenuItem menuItem = menu.findItem(R.id.menu_client_details_edit);
    // hasInitialName follows the name field (NameTextWatcher), so Done appears while there is a name.
    menuItem.setVisible(hasInitialName);

    return true;
  }

  private void saveResult() {
    final Intent intent = new Intent();

    // When the name field is disabled, RESULT_OK is still returned, but with an Intent that
    // carries no extras.
    if (nameEditText.isEnabled()) {
      intent.putExtra("location_name", nameEditText.getText().toString());
      intent.putExtra("location_latitude", place.getLatitude());
      intent.putExtra("location_longitude", place.getLongitude());
      intent.putExtra("location_transition", transition);
    }

    setResult(Activity.RESULT_OK, intent);
    finish();
    // Logged after finish(), so the event is recorded even though the activity is already closing.
    Analytics.logEvent("reminder-location-set");
  }

  void updateTransitionButtons(final int transition) {
    // Any value other than EXIT is handled as the entry case. For example, ENTER (1) disables the
    // current-location button and enables the custom one, while EXIT (2) does the reverse.
    if (transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
      currentLocationButton.setEnabled(false);
      currentLocationButton.setTextColor(getResources().getColor(R.color.settings_disabled_text));

      customLocationButton.setEnabled(true);
      customLocationButton.setTextColor(getResources().getColor(R.color.settings_primary_text));
    } else {
      currentLocationButton.setEnabled(true);
      currentLocationButton.setTextColor(getResources().getColor(R.color.settings_primary_text));

      customLocationButton.setEnabled(false);
      customLocationButton.setTextColor(getResources().getColor(R.color.settings_disabled_text));
    }
  }

  /**
   * Starts a background lookup of the typed text and hides the keyboard.
   */
  void onNameEntered(final String name) {
    startAddressTask(name);
    KeyboardUtils.hideKeyboard(this, nameEditText.getWindowToken());
  }

  void setPlacePoint(final LatLng point) {
    place.setPoint(point);
  }

  void moveCamera(final LatLng point) {
    // Move is instant rather than animated, and it always resets the zoom to DEFAULT_ZOOM_LEVEL.
    CameraUpdate update = CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(point, DEFAULT_ZOOM_LEVEL));

    map.moveCamera(update);
  }

  final void startAddressUpdates() {
    // Does nothing when the place has no valid location, so no timeout message is posted either.
    if ((place != null) && place.hasValidLocation()) {
      place.startAddressUpdate(this, addressUpdateListener);

      // Set a 5s timeout on the address update.
      timeoutHandler.sendEmptyMessageDelayed(ADDRESS_UPDATE_TIMEOUT_MSG_ID, 5 * 1000);
    }
  }

  private void startAddressTask(String addess) {
    // A previous lookup that is still running is cancelled first, so only the latest name is
    // resolved.
    cancelAddressTask();

    addressTask = new AddressResolveTask(this);
    addressTask.execute(addess);
  }

  final void onAddressResolveError() {
    Logger.debug(TAG, "onAddressResolveError");

    if (nameEditText != null) {
      // Removing before adding keeps the watcher registered exactly once, because
      // addTextChangedListener would otherwise attach a duplicate. The setText below runs while
      // the watcher is attached, so the watcher sees the fallback text.
      nameEditText.removeTextChangedListener(textWatcher);
      nameEditText.addTextChangedListener(textWatcher);

      if (!place.hasValidLocation()) {
        nameEditText.setText(R.string.hzn_reminder_location_unknown);
      } else {
        // Fallback name is built from the place's coordinates, with latitude first and then
        // longitude.
        nameEditText.setText(getString(R.string.hzn_reminder_location_default_name,
                                       place.getLatitude(), place.getLongitude()));
      }

      // Enabling the field makes saveResult include name, coordinates and transition in the
      // result.
      nameEditText.setEnabled(true);
    }
  }

  private void cancelAddressTask() {
    // Only a RUNNING task is cancelled; pending or finished tasks are left as they are.
    // cancel(true) may interrupt the worker thread.
    if ((addressTask != null) && (addressTask.getStatus() == AsyncTask.Status.RUNNING)) {
      addressTask.cancel(true);
    }
  }
}
