// Stand-in for the Swrve SDK's config (com.swrve.sdk.config.SwrveConfig):
// SwrveConfig.withPush(senderId) is a config with push messages from that GCM sender.
package com.swrve.sdk.config;

public class SwrveConfig {
    private final String senderId;

    private SwrveConfig(String senderId) {
        this.senderId = senderId;
    }

    public static SwrveConfig withPush(String senderId) {
        return new SwrveConfig(senderId);
    }
}
