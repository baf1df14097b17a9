/*
 * Holds a weak reference to the activity in front. Setting that reference also reports the
 * activity's simple class name as a screen to the analytics handler registered on SprConfig.
 * current() returns null until SprConfig.takeOff creates the instance.
 */
package com.brarenor.messengerclient.config

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Made at take-off; knows the activity that is in front, and reports each one as a screen.
 */
class MessengerConfig internal constructor() {
    private var activityRef: WeakReference<Activity>? = null

    /**
     * Null when nothing was set or the activity has been garbage collected.
     */
    fun getCurrentActivity(): Activity? = activityRef?.get()

    fun setCurrentActivity(activity: WeakReference<Activity>?) {
        activityRef = activity
        // Nothing is tracked when the reference is null or already cleared, or when no analytics
        // handler is set.
        activity?.get()?.let { SprConfig.getInstance().analytics?.trackScreen(it.javaClass.simpleName) }
    }

    companion object {
        internal var instance: MessengerConfig? = null

        @JvmStatic
        fun current(): MessengerConfig? = instance
    }
}
