/*
 * Robolectric tests that drive EventTracker against a local EventCollectionServer and check the
 * JSON bodies it receives. They cover event names, ids, timestamps, write key and per-event
 * properties, which events are dropped, and the renewal that follows concluding an expired
 * session.
 */
package co.garvalor.app.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import co.garvalor.app.android.DeviceTracker;
import co.garvalor.app.android.SdkConfig;
import co.garvalor.app.android.SdkTestDevice;

import localserver.EventCollectionServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private EventCollectionServer server;
    private EventTracker tracker;

    @Before
    public void setUp() throws Exception {
        // Cleared before prepare resets the other singletons, so each test gets fresh instances
        // built from the config values set below.
        EventTracker.instance = null;
        SessionManager.instance = null;
        server = SdkTestDevice.prepare(app);
        // These three values are what the upload test expects to find in every body.
        SdkConfig.getInstance(app).setWriteKey("wk-1");
        SdkConfig.getInstance(app).setToken("tok-1");
        SdkConfig.getInstance(app).setUserId("user-1");
        tracker = EventTracker.getInstance(app);
    }

    @After
    public void tearDown() {
        // Stops the server this test started; the next setUp starts a new one.
        server.stop();
    }

    /**
     * Collects the event names as a set, so arrival order and duplicates do not matter.
     */
    private static Set<String> names(List<String> bodies) throws Exception {
        Set<String> names = new HashSet<>();
        for (String body : bodies) {
            names.add(new JSONObject(body).getString("event"));
        }
        return names;
    }

    @Test
    public void uploadsEachApplicationEventWithContextIdsTimestampsAndWriteKey() throws Exception {
        // Saved first so the report read back below is the one sent as crash_report.
        CrashReportStore.getInstance().saveReport(app, "boom");
        tracker.trackInstalled("1.0", "1");
        tracker.trackUpdated("0.9", "9", "1.0", "1");
        tracker.trackOpened(false, "1.0", "");
        tracker.trackBackgrounded(null);
        tracker.trackCrash(CrashReportStore.getInstance().getReport(app));
        tracker.trackSessionStarted();
        tracker.trackSessionConcluded("5", "100", "");
        // Expects seven bodies, one for each tracked call above.
        List<String> bodies = server.awaitPosted(7, 10000);
        assertEquals(Set.of("Application Installed", "Application Updated", "Application Opened", "Application Backgrounded",
                "Application Crashed", "Application Session Started", "Application Session Concluded"), names(bodies));

        for (String body : bodies) {
            JSONObject event = new JSONObject(body);
            assertEquals("wk-1", event.getString("writeKey"));
            assertEquals("user-1", event.getString("userId"));
            assertEquals("track", event.getString("type"));
            // Every event must carry the DeviceTracker id as its id.
            assertEquals(DeviceTracker.getInstance(app).getId(), event.getString("id"));
            assertEquals("tok-1", event.getJSONObject("context").getString("token"));
            // Holds only while the Play services package installed by prepare is present.
            assertFalse(event.getJSONObject("context").getJSONObject("device").getString("advertisingId").isEmpty());
            // sentAt must equal timestamp, and the timestamp must end in Z.
            assertEquals(event.getString("sentAt"), event.getString("timestamp"));
            assertTrue(event.getString("timestamp").endsWith("Z"));
            if (event.getString("event").equals("Application Crashed")) {
                assertEquals("boom", event.getJSONObject("properties").getString("crash_report"));
            } else if (event.getString("event").equals("Application Opened")) {
                // Compared as a string, so the key order from_background then version is checked,
                // the boolean arrives as text, and the empty third argument adds no key.
                assertEquals("{\"from_background\":\"false\",\"version\":\"1.0\"}", event.getJSONObject("properties").toString());
            }
        }
    }

    @Test
    public void eventsWithoutNameWriteKeyOrAdvertisingIdAreDropped() throws Exception {
        // An empty event name must post nothing.
        tracker.trackEvent("", null);
        // Calling the sender directly exercises its own drop rules without EventTracker in front.
        EventTracker.EventSender sender = new EventTracker.EventSender(app);
        // With a null write key this event must be dropped.
        SdkConfig.getInstance(app).setWriteKey(null);
        sender.sendEventToServer(new JSONObject().put("event", "no key"));
        SdkConfig.getInstance(app).setWriteKey("wk-1");
        // With Play services removed, this event must be dropped for lack of an advertising id.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        sender.sendEventToServer(new JSONObject().put("event", "no advertising id"));
        // None of the three events so far may have reached the server.
        assertEquals(0, server.awaitPosted(0, 0).size());

        // Reinstalling the package makes the same sender succeed, which ties the earlier drop to
        // the missing package.
        shadowOf(app.getPackageManager()).installPackage(new PackageInfo() {{ packageName = "com.google.android.gms"; }});
        sender.sendEventToServer(new JSONObject().put("event", "sent"));
        assertEquals(Set.of("sent"), names(server.awaitPosted(1, 10000)));
    }

    @Test
    public void concludingAnExpiredActiveSessionSchedulesItsRenewal() throws Exception {
        SessionManager sessions = SessionManager.getInstance(app);
        sessions.startSession();
        // Moves last-seen 21 minutes into the past so the session counts as expired.
        sessions.lastAppSeen = System.currentTimeMillis() - 21 * 60 * 1000;
        // Passes a duration of 1200 and the session's own start time.
        tracker.trackSessionConcluded("1200", String.valueOf(sessions.sessionStart), "");
        // Runs main-looper tasks due within 200 ms, which must include the scheduled renewal.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(Set.of("Application Session Concluded", "Application Session Started"), names(server.awaitPosted(2, 10000)));
        // After the renewal, the session must be active again.
        assertTrue(sessions.isActive());
    }
}
