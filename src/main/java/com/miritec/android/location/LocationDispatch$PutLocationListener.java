/*
 * Reacts to the outcome of a location upload queued through TaskQueueService. On a connection or
 * data error it logs the failure and shuts down activity detection. On success it stores the
 * server's response, refreshes feature flags, and then turns activity detection on or off
 * according to those flags.
 */
package com.miritec.android.location;

import android.content.Context;
import android.os.Bundle;

import com.miritec.android.models.gson.Features;
import com.miritec.android.models.gson.LocationPutResponse;
import com.miritec.android.services.TaskQueueService;
import com.miritec.android.services.requestservice.ServiceRequest;
import com.miritec.android.utils.DebugLog;
import com.miritec.android.utils.Logger;

/**
 * Handles the result of a location put request.
 */
public class LocationDispatch$PutLocationListener extends TaskQueueService.RequestListener {
    /**
     * Context used for all store, feature and activity detection calls; the error handlers skip
     * teardown when it is null.
     */
    private final Context appContext;

    public LocationDispatch$PutLocationListener(Context context) {
        this.appContext = context;
    }

    @Override
    public void onRequestConnectionError(ServiceRequest r, int statusCode) {
        Logger.warn("LocationDispatch", "onRequestConnectionError: " + statusCode);
        DebugLog.log("LocationDispatch", "onRequestConnectionError: " + statusCode);
        // A failed upload stops activity detection updates and disconnects the manager, but only
        // on devices where it is supported.
        if (appContext != null && ActivityDetectionManager.isSupported(appContext)) {
            ActivityDetectionManager.getInstance(appContext).removeUpdates();
            ActivityDetectionManager.getInstance(appContext).disconnect();
        }
    }

    @Override
    public void onRequestDataError(ServiceRequest r) {
        Logger.warn("LocationDispatch", "onRequestDataError");
        Logger.warn("LocationDispatch", r.getExtra(ServiceRequestKeys.DATA).toString());
        DebugLog.log("LocationDispatch", r.getExtra(ServiceRequestKeys.DATA).toString());
        if (appContext != null && ActivityDetectionManager.isSupported(appContext)) {
            ActivityDetectionManager.getInstance(appContext).removeUpdates();
            ActivityDetectionManager.getInstance(appContext).disconnect();
        }
    }

    @Override
    public void onRequestFinished(ServiceRequest request, Bundle resultData) {
        // The response is optional; when it is absent nothing is saved, but the feature refresh
        // and activity detection steps still run.
        LocationPutResponse locationResponse = resultData.getParcelable(LocationRequestService.EXTRA_PUT_RESPONSE);
        if (locationResponse != null) {
            LocationStore.savePutResponse(appContext, locationResponse);
        }
        Logger.info("LocationDispatch", "onRequestFinished success");
        DebugLog.log("LocationDispatch", "onRequestFinished success");
        // A feature refresh is requested before the check below reads the activity detection flag.
        Features.getInstance(appContext).update(false);
        appContext.getSharedPreferences("PREF_ACTIVITY_DETECTOR", Context.MODE_MULTI_PROCESS);
        // Updates are requested with 0L only when detection is supported and enabled by features;
        // otherwise the manager is stopped and disconnected.
        if (appContext != null && ActivityDetectionManager.isSupported(appContext) && Features.getInstance(appContext).isActivityDetectionEnabled()) {
            ActivityDetectionManager.getInstance(appContext).requestUpdates(0L);
        } else {
            ActivityDetectionManager.getInstance(appContext).removeUpdates();
            ActivityDetectionManager.getInstance(appContext).disconnect();
        }
    }
}
