/*
 * Dispatches on the intent's action string. The close and button actions are matched by prefix, so
 * actions with any suffix reach them, while a plain click must match exactly. A deeplink is opened
 * in a new task because this activity finishes within the same onCreate.
 */
package co.garvalor.app.android.push;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import co.garvalor.app.android.Logger;

/**
 * Handles what a notification's click, button and delete intents start, then finishes at once.
 * A click or a button with a deeplink opens it; a close button cancels the notification.
 */
public class LemActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing action or missing extras become empty values, so the checks below never meet
        // null.
        String action = intent.getAction() == null ? "" : intent.getAction();
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        Logger.debug("LemActivity " + action);
        // Example: an action such as lem_notification_btn_close_2 still lands here through
        // startsWith.
        if (action.startsWith("lem_notification_btn_close")) {
            // A missing or non-numeric nid cancels notification id 0.
            NotificationManagerCompat.from(this).cancel(PayloadUtils.getNotificationId(extras));
        } else if (action.equals("lem_notification_clicked") || action.startsWith("lem_notification_btn_clicked")) {
            String deeplink = extras.getString("deeplink");
            // An absent or empty deeplink starts nothing; the activity still finishes below.
            if (!TextUtils.isEmpty(deeplink)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        // Every branch, including an unknown action, ends here.
        finish();
    }
}
