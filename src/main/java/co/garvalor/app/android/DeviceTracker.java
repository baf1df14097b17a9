/*
 * Holds the SDK's persisted key-value store, its install id and the device facts that events
 * carry. One lazily created instance wraps a private SharedPreferences file. AsyncSdkTask, for
 * one, keeps its push flag there. buildContext assembles the device block and extra fields for an
 * event body, and logEvent hands a finished body to EventUploader on the shared task executor.
 */
package co.garvalor.app.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import co.garvalor.app.android.analytics.TaskExecutor;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's stored values, the install and advertising ids, and the device facts that events
 * carry. One per process.
 */
public class DeviceTracker {
    @SuppressLint("StaticFieldLeak")
    public static DeviceTracker instance;
    public final Context context;
    public final SharedPreferences preferences;

    public DeviceTracker(Context context) {
        this.context = context.getApplicationContext();
        // Every SDK value shares this one private preferences file.
        this.preferences = this.context.getSharedPreferences("co.garvalor.app.android", Context.MODE_PRIVATE);
    }

    public static synchronized DeviceTracker getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceTracker(context);
        }
        return instance;
    }

    public String getString(String key) {
        // Returns null, never an empty default, for a key that was never written.
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        // An unset key reads as 0, the same as a stored 0.
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public String getStoredValue(String key) {
        return getString(key);
    }

    /**
     * Made on first use and kept, so it stays the same for the life of the install.
     */
    public synchronized String getId() {
        String id = getString("installId");
        // An empty string counts as missing, so a new UUID replaces it; synchronized so two first
        // callers cannot store different ids.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            putString("installId", id);
        }
        return id;
    }

    /**
     * Null when Google Play services cannot give one.
     */
    public String getAdvertisingId() {
        // Any failure, including a missing Play services package, is logged and becomes null.
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            Logger.error("Advertising id not available: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds {"device": {...}, then one field per extra}; putOpt drops null values, and an extra
     * keyed "device" would replace the device block.
     */
    public JSONObject buildContext(Map<String, String> extras) throws JSONException {
        JSONObject device = appendDeviceDetails(new JSONObject());
        // A null advertising id is left out of the device block rather than written as null.
        device.putOpt("advertisingId", getAdvertisingId());
        JSONObject jsonContext = new JSONObject();
        jsonContext.put("device", device);
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            jsonContext.putOpt(entry.getKey(), entry.getValue());
        }
        return jsonContext;
    }

    public JSONObject appendDeviceDetails(JSONObject details) throws JSONException {
        details.put("manufacturer", Build.MANUFACTURER);
        details.put("model", Build.MODEL);
        details.put("os", "Android");
        details.put("osVersion", Build.VERSION.RELEASE);
        details.put("appPackage", context.getPackageName());
        try {
            // putOpt skips a null versionName; a missing own package is logged and appVersion is
            // omitted.
            details.putOpt("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Own package not found: " + e.getMessage());
        }
        return details;
    }

    public String getRid(Bundle extras) {
        return extras.getString("rid");
    }

    /**
     * Uploads the body to the event dispatch host on the SDK's pool.
     */
    public void logEvent(String rid, Bundle extras, JSONObject body) {
        // The host path is read on every call, so a change in SdkConfig affects the next event.
        String url = SdkConfig.getInstance(context).getEventDispatchHostPath();
        if (TextUtils.isEmpty(url)) {
            // Without a host the event is dropped for good; nothing queues it for later.
            Logger.error("Event dispatch host not set. Not logging event for rid " + rid);
            return;
        }
        // Runs on the SDK's pool because send does blocking network I/O; a failure is only logged
        // and never retried.
        TaskExecutor.getInstance().getExecutor().execute(() -> {
            try {
                EventUploader.getInstance().send(url, body);
            } catch (Exception e) {
                Logger.error("Exception in logEvent for rid " + rid + ": " + e);
            }
        });
    }
}
