// Stand-in for the Swrve SDK's push notification listener (ISwrvePushNotificationListener),
// under the name the app's code calls: told of a Swrve push the user opened.
package com.swrve.sdk.gcm;

import android.os.Bundle;

public interface c_2 {
    void onPushNotification(Bundle msg);
}
