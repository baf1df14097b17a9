/*
 * Gives the first locale in the application context's resource configuration.
 */
package com.cyvazo

import java.util.Locale

internal object LocaleProvider : () -> Locale {
    override fun invoke(): Locale {
        val context = AppContextHolder.instance.getAppContext()

        return context.resources.configuration.locales.get(0)
    }
}
