// Stand-in for the Swrve SDK's config (SwrveConfig), under the name the app's code calls:
// a_2.a(senderId) is SwrveConfig.withPush(senderId), a config with push messages from that
// GCM sender.
package com.swrve.sdk.b;

public class a_2 {
    private final String senderId;

    private a_2(String senderId) {
        this.senderId = senderId;
    }

    public static a_2 a(String senderId) {
        return new a_2(senderId);
    }
}
