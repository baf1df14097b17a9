/*
 * Runs the analytics path end to end on Robolectric and prints every event the local server
 * receives. A package named for Google Play services is installed first, because each event's
 * device context asks AdvertisingIdClient for an id. SdkConfig is then pointed at the local
 * EventCollectionServer. A ForegroundTracker is registered whose listener turns foreground and
 * background changes into EventTracker calls. The activity lifecycle drives three events, and
 * install, update, crash and session events follow before all posted bodies are read back.
 */
package co.garvalor.app.android.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import co.garvalor.app.android.Properties;
import co.garvalor.app.android.SdkConfig;

import localserver.EventCollectionServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Analytics: the SDK is configured at the local collection server, a ForegroundTracker reports
 * an activity's life, and the application events are tracked; then the server's events are
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The fake package must be in the shadow package manager before any event is built, since
        // the advertising id is looked up for every event.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(app.getPackageManager()).installPackage(playServices);

        EventCollectionServer server = new EventCollectionServer();
        SdkConfig config = SdkConfig.getInstance(app);
        // Every upload reads this host path when it is sent, so it has to be set before the first
        // lifecycle event fires.
        config.setEventDispatchHostPath(server.url("/v1/events"));
        config.setWriteKey("wk-example-1");
        config.setToken("push-token-1");
        config.setUserId("user-42");
        EventTracker tracker = EventTracker.getInstance(app);

        // Callbacks must be registered before the activity is built, or its first create, start
        // and resume would go unseen.
        app.registerActivityLifecycleCallbacks(new ForegroundTracker(new ForegroundTracker.SessionListener() {
            @Override
            public void onForeground(boolean fromBackground) {
                System.out.println("listener: foreground, from background " + fromBackground);
                // The version name and code are passed as strings; fromBackground tells a first
                // launch from a return after stop.
                tracker.trackOpened(fromBackground, "1.0", "1");
            }

            @Override
            public void onBackground() {
                System.out.println("listener: background");
                // The backgrounded event carries one property, screen=Activity, built through
                // Properties.Builder.
                tracker.trackBackgrounded(new Properties.Builder().put("screen", "Activity").build());
            }

            @Override
            public void onCreate() {
                System.out.println("listener: created");
            }
        }));

        System.out.println("== Analytics ==");
        // create, start and resume, then pause and stop, then restart and resume are meant to give
        // opened, backgrounded, opened: the three posts awaited below.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start().resume();
        activity.pause().stop();
        activity.restart().resume();
        // Waits up to 10000 ms for three bodies, so the lifecycle events are on the server before
        // the manual events add to the count.
        server.awaitPosted(3, 10000);

        tracker.trackInstalled("1.0", "1");
        tracker.trackUpdated("0.9", "9", "1.0", "1");
        CrashReportStore.getInstance().saveReport(app, "java.lang.IllegalStateException: example crash\n\tat Main.run(Main.java:7)");
        // Swapping in a fresh store drops any report held in memory, so getReport has to read what
        // saveReport wrote to disk.
        CrashReportStore.instance = new CrashReportStore();
        String report = CrashReportStore.getInstance().getReport(app);
        System.out.println("crash report read back from disk: " + report.replace("\n", " | "));
        tracker.trackCrash(report);
        SessionManager sessions = SessionManager.getInstance(app);
        sessions.startSession();
        sessions.recordAppSeen();
        // The session id "42" is fixed here; start and last-event times come from the
        // SessionManager as strings.
        tracker.trackSessionConcluded("42", String.valueOf(sessions.sessionStart), String.valueOf(sessions.lastEventSent));

        // 7 is the three lifecycle events plus installed, updated, crash and session concluded.
        for (String body : server.awaitPosted(7, 10000)) {
            JSONObject event = new JSONObject(body);
            System.out.println("server got: " + event.getString("event"));
            System.out.println("  properties    " + event.getJSONObject("properties"));
            // The advertising id sits under context.device, where DeviceTracker.buildContext puts
            // it; getString throws if the key is absent.
            System.out.println("  advertisingId " + event.getJSONObject("context").getJSONObject("device").getString("advertisingId"));
            System.out.println("  token         " + event.getJSONObject("context").getString("token"));
            System.out.println("  id            " + event.getString("id") + ", userId " + event.getString("userId"));
            System.out.println("  timestamp     " + event.getString("timestamp") + ", messageId " + event.getString("messageId"));
            System.out.println("  writeKey      " + event.getString("writeKey"));
        }
        // Printed after the uploads so the session state reflects startSession and recordAppSeen.
        System.out.println("session: active " + sessions.isActive() + ", start " + sessions.sessionStart
                + ", last id " + sessions.lastSessionId + ", last duration " + sessions.lastSessionDuration
                + " s, expired " + sessions.isExpired());
        // Stopped last, after every awaited body has arrived.
        server.stop();
    }
}
