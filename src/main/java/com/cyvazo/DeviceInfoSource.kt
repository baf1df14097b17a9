/*
 * Read-only properties an implementation supplies: SDK, app and build details, device and OS
 * facts, the session id, time zone, language, and the bridge's name, version and id.
 */
package com.cyvazo

/**
 * The device, app, session and bridge facts that DeviceInfo reports, each as a string.
 */
interface DeviceInfoSource {
    val sdkVersion: String
    val userAgent: String
    val sdkId: String
    val appVersionName: String
    val buildType: String
    val appVersionCode: String
    val deviceModel: String
    val bridgeName: String
    val osCodename: String
    val bridgeVersion: String
    val osVersion: String
    val sessionId: String
    val timeZoneId: String
    val languageCode: String
    val appPackageName: String
    val bridgeId: String
}
