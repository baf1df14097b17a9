/*
 * Looks up PackageInfo for this app's own package name. It returns null instead of throwing when
 * the package manager can't find the package.
 */
package com.cyvazo

import android.content.pm.PackageInfo
import android.content.pm.PackageManager

internal object PackageInfoProvider : () -> PackageInfo? {
    override fun invoke(): PackageInfo? {
        return try {
            AppContextHolder.instance.getAppContext()
                .packageManager
                .getPackageInfo(DeviceInfo.appPackageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
