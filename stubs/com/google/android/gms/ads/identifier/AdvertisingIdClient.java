/*
 * Stand-in for Google Play services' advertising id client, an ad service that is not rebuilt
 * here. It answers as a device without Google Play services: getAdvertisingIdInfo throws, and the
 * SDK falls back to its stored uuid. It is not part of the SDK's jar.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    /**
     * Throws for every context, unlike Play services, which returns an Info when the service is
     * available.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services is not available on this device");
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
