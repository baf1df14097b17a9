/*
 * prepare clears the SDK singletons, installs a Play services package in Robolectric's package
 * manager and starts a local EventCollectionServer. It then points the dispatch host at the
 * server's /events path. Callers stop the returned server themselves.
 */
package co.garvalor.app.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import localserver.EventCollectionServer;

import java.io.IOException;

/** A device for the SDK's tests: fresh SDK singletons, Play services, the SDK pointed at a new local server. */
public final class SdkTestDevice {

    public static EventCollectionServer prepare(Application app) throws IOException {
        DeviceTracker.instance = null;
        AsyncSdkTask.instance = null;
        SdkConfig.instance = null;
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        // EventTrackerTest removes this package to get an event dropped for lack of an advertising
        // id, so every other test relies on it being installed here.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        EventCollectionServer server = new EventCollectionServer();
        // Set after the reset, so the host path lands on the fresh SdkConfig.
        SdkConfig.getInstance(app).setEventDispatchHostPath(server.url("/events"));
        return server;
    }
}
