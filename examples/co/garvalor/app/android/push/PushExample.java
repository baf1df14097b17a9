/*
 * Drives the push notification builder through four payloads on Robolectric, then checks what it
 * posted and what each tap does. A local EventCollectionServer serves the images and receives
 * events. Each payload goes through PushNotificationBuilder on the "offers" channel. The posted
 * notifications are then read from the shadow NotificationManager, and their pending intents are
 * replayed into LemActivity or LemIntentService to act out taps, buttons and dismissals. Push is
 * disabled last, through AsyncSdkTask, to show that the payload is refused and an event is still
 * sent.
 */
package co.garvalor.app.android.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import co.garvalor.app.android.AsyncSdkTask;
import co.garvalor.app.android.SdkConfig;

import localserver.EventCollectionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Push: posts a normal push with an image, one whose image fails, one with buttons and a
 * carousel, reads them back from the notification manager, fires their intents, then shows the
 * refusal when push is disabled.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by the helpers and the test; the shadow of this manager is where the posted
     * notifications are read back.
     */
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Every payload carries nid, an rid derived as "r-" plus nid (nid 103 gives r-103), a title
     * under gcm_title and a message body.
     */
    private Bundle payload(String nid, String title, String message) {
        Bundle extras = new Bundle();
        extras.putString("nid", nid);
        extras.putString("rid", "r-" + nid);
        extras.putString("gcm_title", title);
        extras.putString("message", message);
        return extras;
    }

    private void post(String what, Bundle extras) {
        // A new builder is made for every post, always on the "offers" channel created in run.
        PushResult result = new PushNotificationBuilder(app, "offers").createNotification(extras);
        System.out.println(what + " -> " + result);
    }

    private void printPosted() {
        // For each notification this prints title, text, subtext, style template, the action count
        // (0 when actions is null) and the custom big view's layout name when there is one.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("  posted: title=" + n.extras.getString(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getString(Notification.EXTRA_TEXT)
                    + " subtext=" + n.extras.getString(Notification.EXTRA_SUB_TEXT)
                    + " style=" + n.extras.getString(Notification.EXTRA_TEMPLATE)
                    + " actions=" + (n.actions == null ? 0 : n.actions.length)
                    + (n.bigContentView == null ? "" : " custom view=" + app.getResources().getResourceEntryName(n.bigContentView.getLayoutId())));
        }
    }

    private static Intent savedIntent(PendingIntent pendingIntent) {
        // Returns the Intent the PendingIntent wraps, so a tap can be replayed by building the
        // target component with it.
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Test
    public void run() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).installPackage(playServices);
        EventCollectionServer server = new EventCollectionServer();
        SdkConfig.getInstance(app).setEventDispatchHostPath(server.url("/v1/events"));
        // The path is relative to the working directory, so the test has to run from the module
        // root; the same bytes are served under three names.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            server.putFile(name, png);
        }
        // The channel id must match the "offers" passed to the builder in post.
        manager.createNotificationChannel(new NotificationChannel("offers", "Offers", NotificationManager.IMPORTANCE_DEFAULT));
        System.out.println("== Push ==");

        // Subtext, image and deeplink are added on top of the base payload to exercise the image
        // style.
        Bundle image = payload("101", "Summer sale", "Everything 20% off");
        image.putString("gcm_subtext", "Ends Sunday");
        image.putString("imageURL", server.url("/files/a.png"));
        image.putString("deeplink", "https://shop.example.org/sale");
        post("normal push with image", image);

        Bundle broken = payload("102", "Broken image", "The image is missing");
        // missing.png was never put on the server, so the download fails and the image branch has
        // to recover.
        broken.putString("imageURL", server.url("/files/missing.png"));
        post("normal push whose image fails", broken);

        Bundle buttons = payload("103", "Your order", "Order A-100 has shipped");
        // Three buttons: a deeplink, a close type with an empty ack, and a deeplink with an ack
        // event; their order fixes the action indexes 0, 1 and 2 used below.
        buttons.putString("button", "[{\"text\":\"Track\",\"lp\":\"https://shop.example.org/track/A-100\"},"
                + "{\"text\":\"Close\",\"lp_type\":\"close\",\"ack\":{}},"
                + "{\"text\":\"Got it\",\"lp\":\"https://shop.example.org\",\"ack\":{\"event_type\":\"ack\",\"rid\":\"r-103\"}}]");
        post("push with deeplink, close and ack buttons", buttons);

        Bundle carousel = payload("104", "New arrivals", "Swipe through");
        carousel.putString("lem_push_type", "carousel");
        // frames is "2" while cp lists three images, to show how many frames a carousel of three
        // images uses.
        carousel.putString("frames", "2");
        carousel.putString("cp", "[{\"image\":\"" + server.url("/files/a.png") + "\",\"lp\":\"https://shop.example.org/1\",\"text\":\"Shoes\",\"label\":\"shoes\"},"
                + "{\"image\":\"" + server.url("/files/b.png") + "\",\"lp\":\"https://shop.example.org/2\",\"text\":\"Bags\",\"label\":\"bags\"},"
                + "{\"image\":\"" + server.url("/files/c.png") + "\",\"lp\":\"https://shop.example.org/3\",\"text\":\"Hats\",\"label\":\"hats\"}]");
        post("carousel of 2 frames from 3 images", carousel);
        printPosted();

        // The notification is looked up by the numeric form of its nid, 101.
        Notification withImage = shadowOf(manager).getNotification(101);
        // Building LemActivity with the saved content intent acts out a tap; the activity it
        // starts is read next.
        Robolectric.buildActivity(LemActivity.class, savedIntent(withImage.contentIntent)).create();
        System.out.println("click opened: " + shadowOf(app).getNextStartedActivity().getData());

        Notification withButtons = shadowOf(manager).getNotification(103);
        Robolectric.buildActivity(LemActivity.class, savedIntent(withButtons.actions[0].actionIntent)).create();
        System.out.println("button '" + withButtons.actions[0].title + "' opened: " + shadowOf(app).getNextStartedActivity().getData());
        // The ack button targets LemIntentService, so it is run as a started service and the one
        // awaited post is its ack event.
        Robolectric.buildService(LemIntentService.class, savedIntent(withButtons.actions[2].actionIntent)).create().startCommand(0, 1);
        System.out.println("button '" + withButtons.actions[2].title + "' sent: " + server.awaitPosted(1, 10000));
        System.out.println("notification 103 still shown after the ack: " + (shadowOf(manager).getNotification(103) != null));
        // The delete intent is replayed through LemActivity the same way, to see whether
        // notification 101 is cancelled.
        Robolectric.buildActivity(LemActivity.class, savedIntent(withImage.deleteIntent)).create();
        System.out.println("notification 101 still shown after its delete intent: " + (shadowOf(manager).getNotification(101) != null));
        // 103 is posted again so the close button (action 1) is tried on a notification that is
        // known to be showing.
        post("the button push again", buttons);
        Robolectric.buildActivity(LemActivity.class, savedIntent(shadowOf(manager).getNotification(103).actions[1].actionIntent)).create();
        System.out.println("notification 103 still shown after the close button: " + (shadowOf(manager).getNotification(103) != null));

        // Stored as the string "false" in the SDK's preferences, which isPushEnabled reads for
        // every payload that follows.
        AsyncSdkTask.getInstance(app).setPushEnabled(false);
        Bundle refused = payload("105", "Hello", "Push is off");
        refused.putString("label", "welcome");
        refused.putString("meta", "{\"campaign\":\"c-9\"}");
        post("push while disabled", refused);
        // Index 1 is the second body received, after the ack event, so it is the one sent for the
        // refused push.
        System.out.println("server got: " + server.awaitPosted(2, 10000).get(1));
        server.stop();
    }
}
