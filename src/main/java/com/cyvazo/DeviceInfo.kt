/*
 * Gives the device, OS, app and SDK details declared by DeviceInfoSource. Most values are read
 * again on every access. Package info and locale are loaded once, on first use, through lazy
 * providers and are cached after that. Bridge values fall back to "-" and app version values to ""
 * when their source is missing.
 */
package com.cyvazo

import android.content.pm.PackageInfo
import android.os.Build
import java.lang.reflect.Modifier
import java.util.Locale
import java.util.TimeZone

object DeviceInfo : DeviceInfoSource {

    /**
     * PackageInfoProvider reads appPackageName from this object. So the lookup runs on the first
     * read of appVersionName or appVersionCode, not when the object is set up.
     */
    private val packageInfoLazy = lazy(PackageInfoProvider)
    private val localeLazy = lazy(LocaleProvider)

    private val locale: Locale
        get() = localeLazy.value

    private val packageInfo: PackageInfo?
        get() = packageInfoLazy.value

    val sdkInt: Int
        get() = Build.VERSION.SDK_INT

    override val sdkVersion: String
        get() = "2.3.24"

    override val userAgent: String
        get() = System.getProperty("http.agent") ?: ""

    override val sdkId: String
        get() = "com.cyvazo.android"

    override val appVersionName: String
        get() = packageInfo?.versionName ?: ""

    override val buildType: String
        get() = "release"

    override val appVersionCode: String
        get() = packageInfo?.run { versionCode.toString() } ?: ""

    override val deviceModel: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * Each bridge property calls getBridgeModel again, so the three values may come from different
     * calls.
     */
    override val bridgeName: String
        get() = BridgeInfoSource.instance.getBridgeModel()?.name ?: "-"

    /**
     * Uses reflection on Build.VERSION_CODES to find the first static field whose int equals the
     * running SDK level. On SDK 33 a field holding 33 gives "<field name> 33". If no field
     * matches, first throws NoSuchElementException.
     */
    override val osCodename: String
        get() = "${Build.VERSION_CODES::class.java.fields.first { Modifier.isStatic(it.modifiers) && it.getInt(null) == sdkInt }.name} $sdkInt"

    override val bridgeVersion: String
        get() = BridgeInfoSource.instance.getBridgeModel()?.version ?: "-"

    override val osVersion: String
        get() = Build.VERSION.RELEASE

    override val sessionId: String
        get() = SessionRepository.instance.getSessionId().toIdStr().value

    override val timeZoneId: String
        get() = TimeZone.getDefault().id

    override val languageCode: String
        get() = locale.language

    override val appPackageName: String
        get() = AppContextHolder.instance.getAppContext().packageName

    override val bridgeId: String
        get() = BridgeInfoSource.instance.getBridgeModel()?.id ?: "-"
}
