/*
 * Reports to the server whether the device has any usable location provider turned on. A caller
 * starts it through startSendLocationProvidersStatus, which tags the intent with an action ending
 * in a fixed suffix. onHandleIntent checks that suffix on the service's worker thread and sends
 * the status as one PUT whose reply is not read.
 */
package com.miritec.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.utils.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class IssuesService extends IntentService {

  public IssuesService() {
    super("LocationSharingService");
  }

  private void sendLocationProvidersStatus() {
    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    // getProviders(true) returns only enabled providers, and that list is then edited in place.
    final List<String> enabledProviders = locationManager.getProviders(true);

    // remove the meaningless passive and hybrid location providers
    Iterator<String> it = enabledProviders.iterator();
    while (it.hasNext()) {
      String locationProvider = it.next();
      // Passive and hybrid are dropped, so they never count as enabled: ["gps","passive"] becomes
      // ["gps"] and sends "1", while ["passive"] becomes empty and sends "0".
      if (locationProvider.equals("passive") || locationProvider.equals("hybrid")) {
        it.remove();
      }
    }

    final boolean areLocationProvidersEnabled = enabledProviders.size() > 0;

    Map<String, Object> params = new HashMap<>();
    params.put("locationServices", areLocationProvidersEnabled ? "1" : "0");

    //We're not really interested in the response.
    final String uri = "https://api.locator.example/v3/users/issues";
    // Network and JSON failures are only logged, and nothing retries.
    try {
      ApiClient.put(this, uri, params);
    } catch (IOException e) {
      Logger.debug("LocationSharingService", "Could not send location providers status", e);
    } catch (JSONException e) {
      Logger.debug("LocationSharingService", "Error when sending location providers status", e);
    }
  }

  public static void startSendLocationProvidersStatus(Context context) {
    Intent intent = new Intent(context, IssuesService.class);
    // The package name is prefixed here, and onHandleIntent matches only the suffix with endsWith.
    intent.setAction(context.getPackageName() + ".IssuesService.ACTION_SEND_LOCATION_PROVIDERS_STATUS");
    context.startService(intent);
  }

  @Override
  public void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (action.endsWith(".IssuesService.ACTION_SEND_LOCATION_PROVIDERS_STATUS")) {
        sendLocationProvidersStatus();
      }
    }
  }
}
