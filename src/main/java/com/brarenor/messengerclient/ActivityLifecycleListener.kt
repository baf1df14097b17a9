/*
 * Logs every activity lifecycle event and, while a MessengerConfig exists, keeps its current
 * activity set to the most recently started one. Starting an activity replaces the tracked
 * reference. Stopping one clears it only under the rule in the comment below, so a quick switch
 * between activities leaves the newer one tracked.
 */
package com.brarenor.messengerclient

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.brarenor.messengerclient.config.MessengerConfig
import java.lang.ref.WeakReference

class ActivityLifecycleListener : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d("MsgrListenToActivityCbs", "onActivityCreated")
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.d("MsgrListenToActivityCbs", "onActivityDestroyed")
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d("MsgrListenToActivityCbs", "onActivityPaused")
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d("MsgrListenToActivityCbs", "onActivityResumed")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Log.d("MsgrListenToActivityCbs", "onActivitySaveInstanceState")
    }

    override fun onActivityStarted(activity: Activity) {
        // With no current config there is nothing to update, so the start is ignored.
        if (MessengerConfig.current() === null) return
        // A WeakReference doesn't keep the activity alive by itself, so the config doesn't hold it
        // in memory.
        MessengerConfig.current()?.setCurrentActivity(WeakReference(activity))
    }

    override fun onActivityStopped(activity: Activity) {
        if (MessengerConfig.current() === null) return
        // Only the tracked activity stopping clears it; one started since then stays.
        if (MessengerConfig.current()?.getCurrentActivity() !== activity) return
        MessengerConfig.current()?.setCurrentActivity(null)
    }
}
