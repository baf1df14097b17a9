/*
 * Holds one process-wide fixed pool of four worker threads and a Handler whose posted work runs on
 * the main thread. Both are created when the class first loads and are reached through the static
 * instance.
 */
package co.garvalor.app.android.analytics;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    public static final TaskExecutor instance = new TaskExecutor();
    public ExecutorService executor;
    public Handler mainHandler;

    public TaskExecutor() {
        this.executor = Executors.newFixedThreadPool(4);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }
}
