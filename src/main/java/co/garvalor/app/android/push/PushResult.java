/*
 * Outcome codes returned by the notification builder's creation and styling methods.
 */
package co.garvalor.app.android.push;

public enum PushResult {
    SUCCESS,
    RETRY,
    FAILURE
}
