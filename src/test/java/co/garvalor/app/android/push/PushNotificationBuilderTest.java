/*
 * Feeds push payload bundles to PushNotificationBuilder and checks three things: what the shadowed
 * NotificationManager holds, the intents saved inside the notifications' PendingIntents, and the
 * events the local EventCollectionServer receives. setUp prepares the device through
 * SdkTestDevice, which returns that server, serves three copies of the app icon as images, and
 * creates the "offers" channel that the builders here post to. tearDown stops the server after
 * each test. Notifications are looked up by the number in the payload's "nid", which the payload
 * helper sets to 7 unless a test overrides it.
 */
package co.garvalor.app.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.garvalor.app.android.AsyncSdkTask;
import co.garvalor.app.android.DeviceTracker;
import co.garvalor.app.android.LayoutIds;
import co.garvalor.app.android.SdkTestDevice;

import localserver.EventCollectionServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationBuilderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private EventCollectionServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestDevice.prepare(app);
        // The relative path resolves against the working directory, so these tests must run from
        // the module folder that holds src/main/res.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        server.putFile("a.png", png);
        server.putFile("b.png", png);
        server.putFile("c.png", png);
        manager.createNotificationChannel(new NotificationChannel("offers", "Offers", NotificationManager.IMPORTANCE_DEFAULT));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Base payload with nid 7, rid r-7, a title and a message. Extra arguments are read as
     * key/value pairs, and a repeated key replaces the base value, so payload("nid", "8") posts
     * under 8. An odd argument count throws at keysAndValues[i + 1].
     */
    private static Bundle payload(String... keysAndValues) {
        Bundle extras = new Bundle();
        extras.putString("nid", "7");
        extras.putString("rid", "r-7");
        extras.putString("gcm_title", "Sale");
        extras.putString("message", "20% off");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return extras;
    }

    private PushResult post(Bundle extras) {
        return new PushNotificationBuilder(app, "offers").createNotification(extras);
    }

    private String cp(String... images) {
        JSONArray cp = new JSONArray();
        for (String image : images) {
            cp.put(new JSONObject(java.util.Map.of("image", server.url("/files/" + image), "lp", "https://s/" + image, "label", image)));
        }
        return cp.toString();
    }

    /**
     * Robolectric's shadow exposes the Intent that a PendingIntent wraps, so tests can read its
     * action, component and extras without sending it.
     */
    private static Intent saved(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Test
    public void normalPushIsPostedWithItsContentIntentsAndPicture() {
        // The payload has an imageURL that loads, so the notification uses BigPictureStyle. It is
        // posted under id 7, taken from nid "7".
        assertEquals(PushResult.SUCCESS, post(payload("gcm_subtext", "Sunday", "deeplink", "https://s/sale", "imageURL", server.url("/files/a.png"))));
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("Sale", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("20% off", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Sunday", posted.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("android.app.Notification$BigPictureStyle", posted.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("lem_notification_clicked", saved(posted.contentIntent).getAction());
        assertEquals(LemActivity.class.getName(), saved(posted.deleteIntent).getComponent().getClassName());
    }

    @Test
    public void failedImageRetriesUnlessOptionalAndTitleOrMessageIsRequired() throws Exception {
        String missing = server.url("/files/missing.png");
        // An image that cannot be fetched gives RETRY and posts nothing.
        assertEquals(PushResult.RETRY, post(payload("imageURL", missing)));
        assertEquals(0, shadowOf(manager).size());
        // With img_opt "true" the failed image is skipped and BigTextStyle is used. The
        // non-numeric nid "x" makes the lookup use id 0.
        assertEquals(PushResult.SUCCESS, post(payload("imageURL", missing, "img_opt", "true", "nid", "x")));
        assertEquals("android.app.Notification$BigTextStyle", shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TEMPLATE));
        // An empty title gives FAILURE and posts nothing, so the count stays at 1. The awaitPosted
        // call then checks that none of these cases sent an event to the server.
        assertEquals(PushResult.FAILURE, post(payload("gcm_title", "")));
        assertEquals(1, shadowOf(manager).size());
        assertEquals(0, server.awaitPosted(0, 0).size());
    }

    @Test
    public void buttonsBecomeActionsAndAnInvalidButtonAbortsTheNotification() {
        // Four buttons go in, but only three actions come out, so the fourth is dropped. The close
        // button with an empty ack becomes an activity intent whose action carries its index
        // (btn_close1). The button with a non-empty ack goes to LemIntentService with the ack JSON
        // as an extra.
        String buttons = "[{\"text\":\"Track\",\"lp\":\"https://s/t\"},{\"text\":\"Close\",\"lp_type\":\"close\",\"ack\":{}},"
                + "{\"text\":\"Ok\",\"lp\":\"https://s\",\"ack\":{\"a\":1}},{\"text\":\"Fourth\",\"lp\":\"https://s/4\"}]";
        assertEquals(PushResult.SUCCESS, post(payload("button", buttons)));
        Notification.Action[] actions = shadowOf(manager).getNotification(7).actions;
        assertEquals(3, actions.length);
        assertEquals("https://s/t", saved(actions[0].actionIntent).getStringExtra("deeplink"));
        assertEquals("lem_notification_btn_close1", saved(actions[1].actionIntent).getAction());
        assertEquals(LemIntentService.class.getName(), saved(actions[2].actionIntent).getComponent().getClassName());
        assertEquals("{\"a\":1}", saved(actions[2].actionIntent).getStringExtra("ack"));

        // A button with neither lp nor lp_type fails the whole notification, not just that button.
        assertEquals(PushResult.FAILURE, post(payload("nid", "8", "button", "[{\"text\":\"No target\"}]")));
        assertNull(shadowOf(manager).getNotification(8));
    }

    @Test
    public void carouselNeedsMoreImagesThanFramesAndRotatesThem() throws Exception {
        // The carousel needs every image: with 2 frames and 3 images, one missing image gives
        // FAILURE. The successful carousel is looked up under id 4040, not under nid 7.
        assertEquals(PushResult.FAILURE, post(payload("lem_push_type", "carousel", "frames", "2", "cp", cp("a.png", "b.png", "none.png"))));
        assertEquals(PushResult.SUCCESS, post(payload("lem_push_type", "carousel", "frames", "2", "cp", cp("a.png", "b.png", "c.png"))));
        assertEquals(LayoutIds.carouselExpanded, shadowOf(manager).getNotification(4040).bigContentView.getLayoutId());

        // Frame k shows images k and k+1, wrapping around. With a, b and c this gives frames
        // [a,b], [b,c] and [c,a], so frame 1 slot 1 is c and frame 2 slot 1 is a.
        JSONArray frames = new PushNotificationBuilder(app, "offers").generateCarouselFrameList(new JSONArray(cp("a.png", "b.png", "c.png")), 2);
        assertEquals(3, frames.length());
        assertEquals("https://s/c.png", frames.getJSONArray(1).getJSONObject(1).getString("dl"));
        assertEquals("https://s/a.png", frames.getJSONArray(2).getJSONObject(1).getString("dl"));

        PushNotificationBuilder builder = new PushNotificationBuilder(app, "offers");
        Bundle extras = payload("lem_push_type", "carousel", "frames", "2");
        PendingIntent frameOneAtOne = builder.buildButtonActivityIntent("lem_notification_clicked", extras, "https://s/b.png", 1, "b", 1);
        // Building a second frame's intent after the first must not replace the first one's
        // deeplink, which the next assertion still reads as b.
        builder.buildButtonActivityIntent("lem_notification_clicked", extras, "https://s/c.png", 2, "c", 0);
        assertEquals("https://s/b.png", saved(frameOneAtOne).getStringExtra("deeplink"));
    }

    @Test
    public void carouselFrameIntentsLeaveAnotherNotificationsClickIntentAlone() throws Exception {
        // A plain notification with id 7 is posted first, then a four-image, three-frame carousel.
        // Clicking the first notification must still open its own deeplink, so the carousel's
        // PendingIntents must not take over its click intent's extras.
        post(payload("rid", "q-7", "gcm_title", "Flight LH400", "message", "Gate changed to B12", "gcm_subtext", "Frankfurt", "deeplink", "app://flight/LH400"));
        JSONArray cp = new JSONArray();
        String[] names = {"x", "y", "z", "w"}, texts = {"One", "Two", "Three", "Four"};
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        for (int i = 0; i < 4; i++) {
            server.putFile(names[i] + ".png", png);
            cp.put(new JSONObject(java.util.Map.of("image", server.url("/files/" + names[i] + ".png"), "lp", "app://c/" + (i + 1), "text", texts[i], "label", "l" + (i + 1))));
        }
        Bundle carousel = payload("lem_push_type", "carousel", "frames", "3", "cp", cp.toString());
        // Without nid the carousel does not reuse id 7, so both notifications exist at once.
        carousel.remove("nid");
        assertEquals(PushResult.SUCCESS, post(carousel));
        Robolectric.buildActivity(LemActivity.class, saved(shadowOf(manager).getNotification(7).contentIntent)).create();
        assertEquals("app://flight/LH400", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void disabledPushOrSilencedChannelRefusesAndLogsUnsubscribed() throws Exception {
        AsyncSdkTask.getInstance(app).setPushEnabled(false);
        // With push disabled the builder refuses and posts a pushUnsubscribed event. That event
        // carries the rid, the advertising id, and a URL-encoded meta JSON that merges the
        // payload's label, the fields of its meta, and os "Android".
        assertEquals(PushResult.FAILURE, post(payload("label", "welcome", "meta", "{\"campaign\":\"c-9\"}")));
        JSONObject body = new JSONObject(server.awaitPosted(1, 10000).get(0));
        assertEquals("pushUnsubscribed", body.getString("event_type"));
        assertEquals("r-7", body.getString("rid"));
        assertEquals(DeviceTracker.getInstance(app).getAdvertisingId(), body.getString("adv_id"));
        JSONObject meta = new JSONObject(URLDecoder.decode(body.getString("meta"), "UTF-8"));
        assertEquals("welcome", meta.getString("label"));
        assertEquals("c-9", meta.getString("campaign"));
        assertEquals("Android", meta.getString("os"));

        AsyncSdkTask.getInstance(app).setPushEnabled(true);
        manager.createNotificationChannel(new NotificationChannel("quiet", "Quiet", NotificationManager.IMPORTANCE_NONE));
        // A channel with IMPORTANCE_NONE is refused in the same way. Its event has an empty meta,
        // since payload() has neither label nor meta.
        assertEquals(PushResult.FAILURE, new PushNotificationBuilder(app, "quiet").createNotification(payload()));
        assertEquals("", new JSONObject(server.awaitPosted(2, 10000).get(1)).getString("meta"));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void notificationIntentsOpenDeeplinksCloseAndAcknowledge() throws Exception {
        post(payload("deeplink", "https://s/sale", "button", "[{\"text\":\"Close\",\"lp_type\":\"close\",\"ack\":{}},"
                + "{\"text\":\"Ok\",\"lp\":\"https://s\",\"ack\":{\"ack\":\"r-7\"}}]"));
        Notification posted = shadowOf(manager).getNotification(7);
        // The content intent opens LemActivity, which starts the deeplink and finishes itself.
        Activity clicked = Robolectric.buildActivity(LemActivity.class, saved(posted.contentIntent)).create().get();
        assertEquals("https://s/sale", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(clicked.isFinishing());
        // Opening the delete intent leaves the notification posted.
        Robolectric.buildActivity(LemActivity.class, saved(posted.deleteIntent)).create();
        assertEquals(1, shadowOf(manager).size());

        // The ack button's service posts the ack JSON to the server and cancels the notification.
        Robolectric.buildService(LemIntentService.class, saved(posted.actions[1].actionIntent)).create().startCommand(0, 1);
        assertEquals("{\"ack\":\"r-7\"}", server.awaitPosted(1, 10000).get(0));
        assertEquals(0, shadowOf(manager).size());

        post(payload());
        // After reposting, the close button's intent from the first posting still cancels the
        // notification through LemActivity.
        Robolectric.buildActivity(LemActivity.class, saved(posted.actions[0].actionIntent)).create();
        assertEquals(0, shadowOf(manager).size());
    }
}
