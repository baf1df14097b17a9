/*
 * Process-wide holder of the user id, event dispatch host path, write key and push token.
 * getInstance creates the one instance on the first call, the setters replace values in place, and
 * every value stays null until it is set.
 */
package co.garvalor.app.android;

import android.content.Context;

/**
 * How the app configures the SDK, once per process: the event dispatch host, the write key, the
 * push token and the user id.
 */
public class SdkConfig {
    /**
     * Public so tests can reset it to null; the next getInstance then builds a fresh config with
     * all four values null.
     */
    public static SdkConfig instance;

    private String userId;
    private String eventDispatchHostPath;
    private String writeKey;
    private String token;

    public static synchronized SdkConfig getInstance(Context context) {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEventDispatchHostPath() {
        return eventDispatchHostPath;
    }

    public void setEventDispatchHostPath(String eventDispatchHostPath) {
        this.eventDispatchHostPath = eventDispatchHostPath;
    }

    public String getWriteKey() {
        return writeKey;
    }

    public void setWriteKey(String writeKey) {
        this.writeKey = writeKey;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
