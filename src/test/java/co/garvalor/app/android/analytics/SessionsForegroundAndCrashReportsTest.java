/*
 * Checks three parts of the analytics bookkeeping under Robolectric: session expiry and the
 * session id and epoch stored through DeviceTracker, the foreground and background callbacks of
 * ForegroundTracker, and the crash report kept both in memory and in a file. Each test uses the
 * shared application context. DeviceTracker's stored keys and the crash file last across the steps
 * of a test, so the steps inside each test depend on their order.
 */
package co.garvalor.app.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import co.garvalor.app.android.DeviceTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionsForegroundAndCrashReportsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sessionsStartEndExpireAfterTwentyMinutesAndKeepDurations() {
        // Clears the static tracker before the session manager is built, so this test does not
        // start from a tracker left by an earlier test.
        DeviceTracker.instance = null;
        SessionManager sessions = new SessionManager(app);
        assertFalse(sessions.isExpired());
        long now = System.currentTimeMillis();
        sessions.lastAppSeen = now - 19 * 60 * 1000;
        assertFalse(sessions.isExpired());
        // lastAppSeen is still 19 minutes old here, yet a lastEventSent 21 minutes old is enough
        // for isExpired to report true.
        sessions.lastEventSent = now - 21 * 60 * 1000;
        assertTrue(sessions.isExpired());

        DeviceTracker.getInstance(app).putInt("lastSessionId", 1000);
        DeviceTracker.getInstance(app).putInt("lastSessionEpoch", 1300);
        // With lastSessionId 1000 and lastSessionEpoch 1300 stored, renewing reports the previous
        // session as id 1000 with a duration of 1300 - 1000 = 300. It then stores the new
        // sessionStart as lastSessionId, and endSession resets that key to 0.
        sessions.renewSessionIfExpired();
        assertTrue(sessions.isActive());
        assertEquals(1000, sessions.lastSessionId);
        assertEquals(300, sessions.lastSessionDuration);
        assertEquals(sessions.sessionStart, DeviceTracker.getInstance(app).getInt("lastSessionId"));
        sessions.endSession();
        assertFalse(sessions.isActive());
        assertEquals(0, DeviceTracker.getInstance(app).getInt("lastSessionId"));

        DeviceTracker.getInstance(app).putInt("lastSessionId", 1000);
        DeviceTracker.getInstance(app).putInt("lastSessionEpoch", 1300);
        // A manager built while those keys are present computes the same 300 in its constructor
        // but does not start a session by itself.
        SessionManager restarted = new SessionManager(app);
        assertEquals(300, restarted.lastSessionDuration);
        assertFalse(restarted.isActive());
    }

    @Test
    public void foregroundIsFirstNotFromBackgroundThenFromBackground() {
        List<String> calls = new ArrayList<>();
        app.registerActivityLifecycleCallbacks(new ForegroundTracker(new ForegroundTracker.SessionListener() {
            @Override
            public void onForeground(boolean fromBackground) {
                calls.add("foreground " + fromBackground);
            }

            @Override
            public void onBackground() {
                calls.add("background");
            }

            @Override
            public void onCreate() {
                calls.add("create");
            }
        }));
        // Trace: setup gives "create" and "foreground false", and pause/stop gives "background".
        // restart/resume gives "foreground true". The second activity is only created and adds
        // nothing. pause/resume without a stop adds nothing, and the final stop gives
        // "background".
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop().restart().resume();
        Robolectric.buildActivity(Activity.class).create();
        activity.pause().resume().pause().stop();
        assertEquals(Arrays.asList("create", "foreground false", "background", "foreground true", "background"), calls);
    }

    @Test
    public void crashReportIsReadBackAfterARestartAndAnEmptyOneDeletesTheFile() {
        File file = new File(app.getNoBackupFilesDir(), "co.garvalor.app.android/crash_log.txt");
        CrashReportStore.getInstance().saveReport(app, "trace");
        assertTrue(file.exists());
        // A new store reads the report back from the file, as it would after a restart.
        assertEquals("trace", new CrashReportStore().getReport(app));

        CrashReportStore.getInstance().saveReport(app, "");
        assertFalse(file.exists());
        // After an empty report the singleton still returns "" from memory, while a new store
        // finds no file and returns null.
        assertEquals("", CrashReportStore.getInstance().getReport(app));
        assertNull(new CrashReportStore().getReport(app));
    }
}
