/*
 * The delayed check is posted on TaskExecutor's main handler, not on the pool. The expiry test,
 * the renewal and the session-started call therefore all run on the main thread once the delay has
 * passed.
 */
package co.garvalor.app.android.analytics;

import android.content.Context;

import java.util.concurrent.TimeUnit;

/**
 * Renews an expired session after a delay and reports the new one as started.
 */
public class GarvalorAppSessionWorker {

    public static void scheduleWork(Context context, long delay, TimeUnit unit) {
        TaskExecutor.getInstance().getMainHandler().postDelayed(() -> {
            SessionManager sessionManager = SessionManager.getInstance(context);
            // Expiry is tested when the delay ends, not when scheduling; if the session is no
            // longer expired by then, nothing is renewed or tracked.
            if (sessionManager.isExpired()) {
                sessionManager.renewSessionIfExpired();
                EventTracker.getInstance(context).trackSessionStarted();
            }
        }, unit.toMillis(delay));
    }
}
