/*
 * Process-wide singleton. setAppContext keeps the application context of whatever context is
 * passed, and getAppContext throws IllegalStateException until setAppContext has been called.
 */
package com.cyvazo

import android.content.Context

/**
 * Keeps the application context that the app hands in at start, for the providers to read.
 */
class AppContextHolder private constructor() {
    private var appContext: Context? = null

    fun setAppContext(context: Context) {
        appContext = context.applicationContext
    }

    fun getAppContext(): Context =
        appContext ?: throw IllegalStateException("AppContextHolder.instance.setAppContext was not called")

    companion object {
        val instance = AppContextHolder()
    }
}
