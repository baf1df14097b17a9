/*
 * Gives the push builder its settings. Both icons are the app's launcher icon from its
 * ApplicationInfo. The push-enabled flag lives as a string in DeviceTracker's preferences, so it
 * persists across restarts. The notification flag is held in memory only.
 */
package co.garvalor.app.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

/**
 * The push settings that the notification builder reads. Whether push is enabled is kept in the
 * SDK's store and defaults to true. The SDK has no icon of its own: both icons are the app's.
 */
public class AsyncSdkTask {
    @SuppressLint("StaticFieldLeak")
    public static AsyncSdkTask instance;
    public final Context context;
    public volatile boolean notificationState;

    public AsyncSdkTask(Context context) {
        // Holding the application context keeps a long-lived singleton from pinning an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads cannot create two instances; later calls ignore their context.
     */
    public static synchronized AsyncSdkTask getInstance(Context context) {
        if (instance == null) {
            instance = new AsyncSdkTask(context);
        }
        return instance;
    }

    public int getAppIcon() {
        return context.getApplicationInfo().icon;
    }

    public int getSmallIcon() {
        return getAppIcon();
    }

    public boolean isPushEnabled() {
        String enabled = DeviceTracker.getInstance(context).getString("pushEnabled");
        // A missing or empty value counts as enabled; otherwise only "true", in any case, enables,
        // so "yes" disables.
        return TextUtils.isEmpty(enabled) || Boolean.parseBoolean(enabled);
    }

    public void setPushEnabled(boolean enabled) {
        DeviceTracker.getInstance(context).putString("pushEnabled", String.valueOf(enabled));
    }

    /**
     * Whether the SDK is showing a notification; cleared before each payload is checked.
     */
    public void setNotificationState(boolean notificationState) {
        this.notificationState = notificationState;
    }
}
