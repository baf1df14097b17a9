/*
 * Points the device-information singleton at the application context, then prints every fact it
 * reports, once before and once after a bridge model is set. The session id is read twice to show
 * whether it stays fixed within one run. Setting the context has to come first, since the app
 * facts are read through it.
 */
package com.cyvazo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Device information: the app hands in its context, then reads every fact; a bridge connects and
 * the bridge facts are read again.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoExample {

    @Test
    public void run() {
        // Must run before any getter that reads package, version or locale data from the context.
        AppContextHolder.Companion.getInstance().setAppContext(RuntimeEnvironment.getApplication());
        DeviceInfo info = DeviceInfo.INSTANCE;
        System.out.println("== Device information ==");
        System.out.println("sdkVersion      " + info.getSdkVersion());
        System.out.println("sdkId           " + info.getSdkId());
        System.out.println("userAgent       " + info.getUserAgent());
        System.out.println("buildType       " + info.getBuildType());
        System.out.println("appPackageName  " + info.getAppPackageName());
        System.out.println("appVersionName  " + info.getAppVersionName());
        System.out.println("appVersionCode  " + info.getAppVersionCode());
        System.out.println("deviceModel     " + info.getDeviceModel());
        System.out.println("osVersion       " + info.getOsVersion());
        System.out.println("osCodename      " + info.getOsCodename());
        System.out.println("languageCode    " + info.getLanguageCode());
        System.out.println("timeZoneId      " + info.getTimeZoneId());
        System.out.println("sessionId       " + info.getSessionId());
        // A second read shows whether the session id stays the same for the whole session.
        System.out.println("sessionId again " + info.getSessionId());
        // Read before any bridge connects, to show what the bridge facts are without one.
        printBridge(info);
        System.out.println("-- a bridge connects --");
        // Name, version and id are passed in that order; the same getters are read again below.
        BridgeInfoSource.Companion.getInstance().setBridgeModel(new BridgeModel("Living room bridge", "1.4.2", "BR-0042"));
        printBridge(info);
    }

    private static void printBridge(DeviceInfo info) {
        System.out.println("bridgeName      " + info.getBridgeName());
        System.out.println("bridgeVersion   " + info.getBridgeVersion());
        System.out.println("bridgeId        " + info.getBridgeId());
    }
}
