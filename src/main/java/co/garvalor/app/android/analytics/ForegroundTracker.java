/*
 * Tracks whether the app has any started activity and reports foreground, background and first
 * creation to a SessionListener. As activity lifecycle callbacks, each activity event is forwarded
 * to the matching DefaultLifecycleObserver method with a placeholder owner; only create, start and
 * stop do any work. The counter in activityCount decides the transitions, firstStart separates the
 * first foreground from later returns, and created makes the setup in onCreate run once.
 */
package co.garvalor.app.android.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

    /**
     * Stub owner passed to the observer methods, which never read it. Its lifecycle reports
     * DESTROYED and ignores observers.
     */
    public static LifecycleOwner lifecycleOwner = new LifecycleOwner() {
        @NonNull
        public Lifecycle lifecycle = new Lifecycle() {
            @Override
            public void addObserver(@NonNull LifecycleObserver observer) {
            }

            @Override
            public Lifecycle.State getCurrentState() {
                return Lifecycle.State.DESTROYED;
            }

            @Override
            public void removeObserver(@NonNull LifecycleObserver observer) {
            }
        };

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }
    };

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        // Nothing in this class sets created back to false. So only the first activity creation
        // resets the counter and calls listener.onCreate, and later creations pass through without
        // effect.
        if (!created.getAndSet(true)) {
            activityCount.set(0);
            firstStart.set(true);
            listener.onCreate();
        }
    }

    public SessionListener listener;
    public AtomicInteger activityCount;
    public AtomicBoolean firstStart;
    public AtomicBoolean created;

    public ForegroundTracker(SessionListener listener) {
        this.listener = listener;
        this.created = new AtomicBoolean(false);
        // Starts at 1, not 0, until the first created activity resets it in onCreate.
        this.activityCount = new AtomicInteger(1);
        this.firstStart = new AtomicBoolean(false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Every activity creation is forwarded, but only the first one gets past the guard in
        // onCreate.
        onCreate(lifecycleOwner);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        onDestroy(lifecycleOwner);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        onPause(lifecycleOwner);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        /* Nothing */
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        /* Nothing */
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // A started activity counts up and a stopped one down; pause and resume leave the count as is.
        onStart(lifecycleOwner);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        onStop(lifecycleOwner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        /* Nothing */
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        /* Nothing */
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        /* Nothing */
    }

    @Override
    public void onStart(@NonNull LifecycleOwner applicationProcessLifecycleOwner) {
        // Only the 0→1 transition reports foreground. The first time after onCreate, fromBackground is
        // false; after that it is always true.
        if (this.activityCount.incrementAndGet() == 1) {
            // Trace: the first creation sets the count to 0 and firstStart to true. Its start
            // makes the count 1 and reports onForeground(false). Its stop makes it 0 and reports
            // onBackground. The next start makes it 1 again and reports onForeground(true). A
            // second activity starting while one is already started makes it 2 and reports
            // nothing.
            if (firstStart.get()) {
                this.listener.onForeground(!firstStart.getAndSet(false));
            } else {
                this.listener.onForeground(!firstStart.get());
            }
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner applicationProcessLifecycleOwner) {
        // Zero means no activity is started. Pause and resume never change the count, so only the
        // last stop reports background.
        if (this.activityCount.decrementAndGet() == 0) {
            this.listener.onBackground();
        }
    }

    /**
     * onCreate fires once per tracker. onForeground passes fromBackground as false only for the
     * first start after that. onBackground fires when the last started activity stops.
     */
    public interface SessionListener {
        void onForeground(boolean fromBackground);

        void onBackground();

        void onCreate();
    }
}
