/*
 * Stand-in for Google Play services' advertising id client (Play services cannot be had here).
 * Like the real one it needs Play services on the device; it answers with a random id kept for
 * the life of the process.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing Play services package throws IOException here, while the public client
            // throws GooglePlayServicesNotAvailableException.
            throw new IOException("Google Play services is not installed");
        }
        return new Info(ID);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
