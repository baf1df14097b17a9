/*
 * Plain mutable holder of the init settings. SprConfig keeps the very object passed to takeOff and
 * writes the user, custom user, contexts, locale and theme mode into it, so the caller's object
 * changes too.
 */
package com.brarenor.messengerclient.config.bean

import android.os.Bundle
import com.facebook.react.ReactPackage

/**
 * What the messenger starts with. The update calls of SprConfig replace the matching values.
 */
class SprInitConfig {
    var skin: String? = null
    var appId: String? = null
    var appKey: String? = null
    var locale: String? = null
    var deviceId: String? = null
    var pushAppId: String? = null
    var themeMode: String? = null
    var environment: String? = null
    var environmentUrl: String? = null
    var disableAttachment: Boolean = false
    var user: User? = null
    var customUser: Map<String, Any?>? = null
    var userContext: Bundle? = null
    var clientContext: Bundle? = null
    var loggerConfig: LoggerConfig? = null
    var packages: ArrayList<ReactPackage> = ArrayList()
}
