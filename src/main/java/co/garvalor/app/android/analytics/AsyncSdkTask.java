/*
 * Base class for background work. Subclasses supply doInBackground and may override the three
 * callbacks, and execute drives them through TaskExecutor's pool and main handler.
 */
package co.garvalor.app.android.analytics;

/**
 * One background task: onPreExecute on the caller's thread, doInBackground on TaskExecutor's pool,
 * then onPostExecute with the result, or onError, on the main thread.
 */
public abstract class AsyncSdkTask {

    public abstract Object doInBackground(Object param);

    public void onPreExecute() {
    }

    public void onPostExecute(Object result) {
    }

    public void onError(Exception e) {
    }

    /**
     * execute returns as soon as the work is queued; its result arrives only through onPostExecute
     * or onError.
     */
    public final void execute(Object param) {
        onPreExecute();
        TaskExecutor executor = TaskExecutor.getInstance();
        executor.getExecutor().execute(() -> {
            // Only Exception is caught, so an Error thrown by doInBackground reaches neither
            // callback.
            try {
                Object result = doInBackground(param);
                // Posting through the main handler makes onPostExecute run after doInBackground
                // returns, never on the pool thread.
                executor.getMainHandler().post(() -> onPostExecute(result));
            } catch (Exception e) {
                executor.getMainHandler().post(() -> onError(e));
            }
        });
    }
}
