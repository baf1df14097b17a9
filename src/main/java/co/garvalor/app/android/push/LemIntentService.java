/*
 * Runs entirely inside onStartCommand. It logs the ack through DeviceTracker with the rid read
 * from the extras, cancels the notification whether or not logging worked, and then stops itself
 * for this start id.
 */
package co.garvalor.app.android.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;

import co.garvalor.app.android.DeviceTracker;
import co.garvalor.app.android.Logger;

import org.json.JSONObject;

/**
 * The acknowledgement button: sends the button's ack JSON to the event dispatch host and cancels
 * the notification.
 */
public class LemIntentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or missing extras become an empty Bundle, so the reads below never meet
        // null.
        Bundle extras = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
        try {
            DeviceTracker deviceTracker = DeviceTracker.getInstance(this);
            // With no ack extra the body is an empty JSON object; a malformed ack throws
            // JSONException, which is caught below, and nothing is logged.
            deviceTracker.logEvent(deviceTracker.getRid(extras), extras, new JSONObject(extras.getString("ack", "{}")));
        } catch (Exception e) {
            Logger.error("LemIntentService: ack is not valid: " + e.getMessage());
        }
        // Cancelling happens even after a failed log, so the notification goes away either way.
        NotificationManagerCompat.from(this).cancel(PayloadUtils.getNotificationId(extras));
        stopSelf(startId);
        // If the process is killed, the system does not restart the service for this intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
