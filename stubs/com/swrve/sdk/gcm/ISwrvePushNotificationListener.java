// Stand-in for the Swrve SDK's push notification listener
// (com.swrve.sdk.gcm.ISwrvePushNotificationListener): told of a Swrve push the user opened.
package com.swrve.sdk.gcm;

import android.os.Bundle;

public interface ISwrvePushNotificationListener {
    void onPushNotification(Bundle msg);
}
