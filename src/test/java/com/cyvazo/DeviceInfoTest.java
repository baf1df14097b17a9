/*
 * Checks DeviceInfo's values against Robolectric's application and the JVM defaults, and its
 * bridge facts before and after a BridgeModel is set. setUp gives the application to
 * AppContextHolder before any value is read. tearDown clears the bridge model in the shared
 * BridgeInfoSource, so the next test starts with the dash defaults.
 */
package com.cyvazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final DeviceInfo info = DeviceInfo.INSTANCE;

    @Before
    public void setUp() {
        AppContextHolder.Companion.getInstance().setAppContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        BridgeInfoSource.Companion.getInstance().setBridgeModel(null);
    }

    @Test
    public void readsAppOsLocaleAndSessionFromTheRealProviders() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getPackageName(), info.getAppPackageName());
        // "1.0" and "1" are the version name and code of the test application's package info.
        assertEquals("1.0", info.getAppVersionName());
        assertEquals("1", info.getAppVersionCode());
        assertEquals(Locale.getDefault().getLanguage(), info.getLanguageCode());
        assertEquals(TimeZone.getDefault().getID(), info.getTimeZoneId());
        // The codename string holds the emulated SDK's name and level, so it only matches when
        // Robolectric runs at API 35.
        assertEquals("VANILLA_ICE_CREAM 35", info.getOsCodename());
        assertFalse(info.getSessionId().isEmpty());
        // The session id is created once and reused, so two reads are equal.
        assertEquals(info.getSessionId(), info.getSessionId());
    }

    @Test
    public void bridgeFactsAreDashesWithoutABridgeAndItsValuesOnceConnected() {
        // Without a bridge model each fact reads "-".
        assertEquals("-", info.getBridgeName());
        assertEquals("-", info.getBridgeVersion());
        assertEquals("-", info.getBridgeId());

        BridgeInfoSource.Companion.getInstance().setBridgeModel(new BridgeModel("Hall", "2.0", "B-7"));
        assertEquals("Hall", info.getBridgeName());
        assertEquals("2.0", info.getBridgeVersion());
        assertEquals("B-7", info.getBridgeId());
    }
}
