/*
 * Queues location puts on a TaskQueueService. createRequest packs a location, its trigger and any
 * extras into a JSON string on a ServiceRequest, enqueue hands the request to the queue, and the
 * processor from createProcessor later adds metadata, sends every field as a form PUT and parses
 * the reply. The response status code is what process returns to the queue.
 */
package com.miritec.android.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.miritec.android.models.gson.LocationPutResponse;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.services.RequestProcessor;
import com.miritec.android.services.TaskQueueService;
import com.miritec.android.services.requestservice.ServiceRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts the device's locations to the server, one request at a time. The reply's places reach the
 * listener under EXTRA_PUT_RESPONSE.
 */
public class LocationRequestService extends TaskQueueService {
    public static final String EXTRA_PUT_RESPONSE = "LocationRequestService.EXTRA_PUT_RESPONSE";
    /**
     * The only request type this service handles; createProcessor returns null for any other.
     */
    private static final int REQUEST_PUT_LOCATION = 1;

    public static void enqueue(Context context, ServiceRequest request) {
        startRequest(context, request, LocationRequestService.class);
    }

    public static ServiceRequest createRequest(Location location, String trigger, Bundle extras, String authToken) {
        JSONObject data = new JSONObject();
        try {
            data.put("latitude", location.getLatitude());
            data.put("longitude", location.getLongitude());
            data.put("accuracy", location.getAccuracy());
            // getTime is in milliseconds and the server takes whole seconds, e.g. 12345 ms is sent
            // as 12.
            data.put("timestamp", location.getTime() / 1000);
            data.put("trigger", trigger);
            if (extras != null) {
                for (String key : extras.keySet()) {
                    // Each extra is sent as its String.valueOf text, so a null extra becomes
                    // "null".
                    data.put(key, String.valueOf(extras.get(key)));
                }
            }
        } catch (JSONException e) {
            // Numbers that are not finite are left out.
        }
        // authToken only gates the send: ApiClient sends the signed-in user's token itself.
        return new ServiceRequest(REQUEST_PUT_LOCATION).putExtra(ServiceRequestKeys.DATA, data.toString());
    }

    @Override
    public RequestProcessor createProcessor(int requestType) {
        if (requestType != REQUEST_PUT_LOCATION) return null;
        return new RequestProcessor() {
            @Override
            public int process(Context context, ServiceRequest request, Bundle result) throws IOException, JSONException {
                // The data travels in the request as a JSON string and is rebuilt here; metadata
                // is added when the request is processed, not when it is created.
                JSONObject params = new JSONObject((String) request.getExtra(ServiceRequestKeys.DATA));
                String geo = LocationDispatch.addLocationMetadata(context, params);
                if (geo != null) params.put("geo", geo);
                Map<String, Object> form = new HashMap<String, Object>();
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Every value, numbers included, is turned into its text, so the form holds
                    // only strings.
                    form.put(key, params.get(key).toString());
                }
                ApiResponse response = ApiClient.put(context, "https://api.locator.example/v3/locations", form);
                // The reply body is parsed into a LocationPutResponse and placed in the result
                // bundle before the status code is returned, whatever that code is.
                result.putParcelable(EXTRA_PUT_RESPONSE,
                        ApiClient.getInstance().fromJson(response.json.toString(), LocationPutResponse.class));
                return response.statusCode;
            }
        };
    }
}
