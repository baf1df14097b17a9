/*
 * Holds the application context for the push code. getInstance makes the shared instance on the
 * first call and returns that same object afterwards, so later contexts are ignored.
 */
package co.garvalor.app.android;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * The push SDK's store, one per process. The notification builder only holds it.
 */
public class PushStore {
    @SuppressLint("StaticFieldLeak")
    public static PushStore instance;
    public final Context context;

    public PushStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads calling it first at the same time still get one instance.
     */
    public static synchronized PushStore getInstance(Context context) {
        if (instance == null) {
            instance = new PushStore(context);
        }
        return instance;
    }
}
