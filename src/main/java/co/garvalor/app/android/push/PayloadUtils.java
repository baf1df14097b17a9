/*
 * Static helpers that read the notification id and the push type from a payload Bundle.
 */
package co.garvalor.app.android.push;

import android.os.Bundle;

/**
 * Reads the common fields of a push payload.
 */
public final class PayloadUtils {

    private PayloadUtils() {
    }

    /**
     * The payload's nid, or 0 when it is absent or not a number.
     */
    public static int getNotificationId(Bundle extras) {
        try {
            // String.valueOf turns a missing nid into "null", which fails to parse; e.g. "42" or
            // the Integer 42 gives 42, while "abc" gives 0.
            return Integer.parseInt(String.valueOf(extras.get("nid")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getPushType(Bundle extras) {
        // An absent type gives the empty string, not null.
        return extras.getString("lem_push_type", "");
    }
}
