package co.garvalor.app.android.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import co.garvalor.app.android.DeviceTracker;
import co.garvalor.app.android.Logger;

/**
 * Tracks session timing and persists it through DeviceTracker. A session id is its start time in
 * epoch seconds.
 */
public class SessionManager {


    public int sessionStart = 0;
    public int lastSessionId;
    public int lastSessionDuration;

    public long lastAppSeen;
    public long lastEventSent;
    public final Context context;

    @SuppressLint("StaticFieldLeak")
    public static SessionManager instance;

    public SessionManager(Context context) {
        if (context == null) {
            Logger.error("Context passed is null");
        }
        this.context = context;
        String appLastSeenString = DeviceTracker.getInstance(context).getString("lastSessionAppSeen");
        // Missing stored values count as 0, meaning never recorded.
        this.lastAppSeen = Long.parseLong(TextUtils.isEmpty(appLastSeenString) ? "0" : appLastSeenString);
        String lastEventSent = DeviceTracker.getInstance(context).getString("lastEventSent");
        this.lastEventSent = Long.parseLong(TextUtils.isEmpty(lastEventSent) ? "0" : lastEventSent);
        loadSession();
    }

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    /**
     * Whole seconds truncated to int, matching the stored session ids and epochs.
     */
    public static int currentEpochSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Loads the last session id from storage and calculates the duration.
     */
    public final void loadSession() {

        this.lastSessionId = DeviceTracker.getInstance(context).getInt("lastSessionId");

        ///If the session id found further get the last session epoch time and calculate the difference from which
        ///we can get the session duration
        if (this.lastSessionId > 0) {
            long duration;
            int lastSessionEpoch;
            lastSessionEpoch = DeviceTracker.getInstance(context).getInt("lastSessionEpoch");
            if (lastSessionEpoch > 0) {
                // Both values are epoch seconds. For example, id 1000 and epoch 1300 give 300.
                duration = lastSessionEpoch - this.lastSessionId;
                this.lastSessionDuration = (int) duration;
            }
        }
    }

    /**
     * A session expires 20 minutes (1,200,000 ms) after either timestamp. A zero timestamp is
     * ignored.
     */
    public boolean isExpired() {
        ///In case both the last seen app and last sent value is 0 then which means its the first time open, return app is not expired
        if (this.lastAppSeen <= 0 && this.lastEventSent <= 0) {
            return false;
        }

        ///Get the current time in epoch
        long nowInEpoch = System.currentTimeMillis();

        ///If the app was last seen and the time difference is greater then the allowed time then return the app is expired
        if (this.lastAppSeen > 0 && nowInEpoch - this.lastAppSeen > 20 * 60 * 1000) {
            return true;
        }

        ///If the event was last sent and the time difference is greater then the allowed time then return the app is expired
        if (this.lastEventSent > 0 && nowInEpoch - this.lastEventSent > 20 * 60 * 1000) {
            return true;
        }

        return false;
    }

    public void startSession() {
        sessionStart = currentEpochSeconds();
        // loadSession runs before the new id is written, so lastSessionId and lastSessionDuration
        // still describe the previous session.
        loadSession();
        DeviceTracker.getInstance(context).putInt("lastSessionId", sessionStart);
    }

    public void endSession() {
        // Clears only the id. The stored lastSessionEpoch is left as is.
        sessionStart = 0;
        DeviceTracker.getInstance(context).putInt("lastSessionId", 0);
    }

    public boolean isActive() {
        // sessionStart lives only in memory, so a new instance starts inactive even when an id is
        // stored.
        return sessionStart > 0;
    }

    public void recordAppSeen() {
        lastAppSeen = System.currentTimeMillis();
        DeviceTracker.getInstance(context).putString("lastSessionAppSeen", String.valueOf(lastAppSeen));
        refreshSessionEpoch();
    }

    public void renewSessionIfExpired() {
        if (isExpired()) {
            // The new start reads the expired session's id and duration before replacing its id.
            startSession();
        }
    }

    public void recordEventSent() {
        lastEventSent = System.currentTimeMillis();
        DeviceTracker.getInstance(context).putString("lastEventSent", String.valueOf(lastEventSent));
        refreshSessionEpoch();
    }

    /**
     * Refresh the session epoch every time is called after checking the session is valid
     */
    public final void refreshSessionEpoch() {
        // The epoch advances only while a session is active. The reload then recomputes the
        // duration.
        if (isActive()) {
            int sessionEpoch = currentEpochSeconds();
            DeviceTracker.getInstance(context).putInt("lastSessionEpoch", sessionEpoch);
            loadSession();
        }
    }
}
