/*
 * Turns a push payload bundle into a posted Android notification. createNotification first calls
 * canShowNotification, which checks the app, system and channel settings and logs a
 * pushUnsubscribed event if one of the first two blocks display. It then fills the shared content
 * with setupNotificationContent and adds up to three action buttons. Finally it branches on push
 * type: a carousel of custom RemoteViews posted under the fixed id, nothing for audio types, or a
 * normal notification with a big-picture or big-text style posted under the payload's id.
 * carouselFrameCount is state shared between generateCarouselFrameList and
 * showCarouselNotification.
 */
package co.garvalor.app.android.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import co.garvalor.app.android.AsyncSdkTask;
import co.garvalor.app.android.ImageLoader;
import co.garvalor.app.android.Logger;
import co.garvalor.app.android.PushStore;
import co.garvalor.app.android.ViewIds;
import co.garvalor.app.android.LayoutIds;
import co.garvalor.app.android.DeviceTracker;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every setter call made by the methods below collects on this one builder, so content, buttons
 * and style set in separate steps all end up in the single build() call.
 */
public class PushNotificationBuilder extends NotificationCompat.Builder {
    /**
     * Also passed to the super constructor; an empty value skips the channel importance check in
     * canShowNotification.
     */
    public String channelId;
    public Context context;
    public PushStore config;
    public DeviceTracker deviceInfo;
    /**
     * Every carousel is posted under this id, and showCarouselNotification cancels it first, so a
     * new carousel replaces the previous one; normal pushes use the payload's own id instead.
     */
    public final int notificationId = 4040;
    /**
     * Number of carousel items whose image loaded. generateCarouselFrameList resets and counts it,
     * then showCarouselNotification reads it, so both must run in that order on this instance.
     */
    public int carouselFrameCount = 0;

    public PushNotificationBuilder(Context ct, String channelId) {
        super(ct, channelId);
        context = ct;
        this.channelId = channelId;
        config = PushStore.getInstance(context);
        deviceInfo = DeviceTracker.getInstance(context);
    }

    /**
     * The request code is the payload's notification id, so different notifications get separate
     * PendingIntents. The bundle passed in is changed: packageName is written into it.
     */
    public final PendingIntent buildActivityIntent(String intentAction, Bundle extras) {
        int requestCode = PayloadUtils.getNotificationId(extras);
        extras.putString("packageName", context.getPackageName());
        Intent launch = new Intent(context, LemActivity.class);
        launch.setAction(intentAction).putExtras(extras);
        return PendingIntent.getActivity(context, requestCode, launch, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * Works on a copy of the message bundle so per-button keys stay out of the caller's extras.
     * The action carries the button index, for example lem_notification_btn_clicked1, so buttons
     * sharing one request code still get distinct PendingIntents.
     */
    public final PendingIntent buildButtonActivityIntent(String intentAction, Bundle messageExtras, String deeplinkUrl, int requestCode, String buttonLabel, Integer position) {
        Bundle extras = new Bundle(messageExtras);
        String pushType = PayloadUtils.getPushType(messageExtras);
        extras.putString("packageName", context.getPackageName());
        if (!intentAction.startsWith("lem_notification_btn_close")) {
            extras.putString("deeplink", deeplinkUrl);
        }
        if ("carousel".equals(pushType)) {
            extras.putString("label", buttonLabel);
        } else {
            extras.putString("button_label", buttonLabel);
        }

        Intent launch = new Intent(context, LemActivity.class);
        // position is non-null only for carousel frames; buttons pass null. Example: frame 2 on
        // page 4 gets request code 2 + 3*4 = 14, and since frame numbers run 1 to 3 no other
        // frame/page pair maps to it.
        if (position != null) {
            extras.putString("lem_push_type", "carousel");
            // Carousel frames 1 to 3 share a base request code per frame. Adding three times the
            // position keeps their PendingIntents apart, and FLAG_UPDATE_CURRENT would otherwise
            // overwrite the extras of one with another. The category keeps them apart from the
            // click intents of other notifications, whose request code is their notification id.
            requestCode += 3 * position;
            launch.addCategory("carousel");
        }
        launch.setAction(intentAction).putExtras(extras);
        return PendingIntent.getActivity(context, requestCode, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Used for buttons that carry an ack object: the copied extras lose their deeplink and gain
     * the ack JSON as a string plus the button label, and the intent targets LemIntentService
     * through getService.
     */
    public final PendingIntent buildAckServiceIntent(String intentAction, Bundle extras, JSONObject ack, int requestCode, String buttonLabel) {
        Bundle serviceExtras = new Bundle(extras);
        serviceExtras.putString("packageName", context.getPackageName());
        try {
            serviceExtras.remove("deeplink");
        } catch (Exception ignored) {
        }
        serviceExtras.putString("ack", ack.toString());
        serviceExtras.putString("button_label", buttonLabel);
        Intent ackIntent = new Intent(context, LemIntentService.class);

        ackIntent.setAction(intentAction).putExtras(serviceExtras);
        return PendingIntent.getService(context, requestCode, ackIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    }

    /**
     * Builds one carousel page. The payload's frames value picks the two- or three-slot layout,
     * and any other value uses the one-slot layout. Slot 1 is always filled, slot 2 when frames is
     * at least 2, and slot 3 only when it is exactly 3; frameList must hold that many objects or
     * getJSONObject throws.
     */
    public final RemoteViews createCarouselFrameView(Context context, Bundle extras, JSONArray frameList, int position) throws JSONException {


        RemoteViews collapsedView;
        int totalFrames = getFrameCount(extras);
        switch (totalFrames) {
            case 2:
                collapsedView = new RemoteViews(context.getPackageName(), LayoutIds.frameLayoutTwo);
                break;
            case 3:
                collapsedView = new RemoteViews(context.getPackageName(), LayoutIds.frameLayoutThree);
                break;
            default:
                collapsedView = new RemoteViews(context.getPackageName(), LayoutIds.frameLayoutOne);
                break;
        }


        collapsedView.setTextViewText(ViewIds.title, getTitle(extras));
        collapsedView.setTextViewText(ViewIds.message, getMessage(extras));

        // icon_needed defaults to "true" when absent; any other value removes the icon view's
        // children.
        if ("true".equals(extras.getString("icon_needed", "true"))) {
            collapsedView.setImageViewResource(ViewIds.icon, AsyncSdkTask.getInstance(context).getAppIcon());
        } else {
            collapsedView.removeAllViews(ViewIds.icon);
        }
        //Frame 1
        setFrameContent(collapsedView, frameList.getJSONObject(0), ViewIds.frameImage1, ViewIds.frameText1, ViewIds.frameClick1, extras, totalFrames, 1, position);

        if (totalFrames >= 2) {
            //Frame 2
            setFrameContent(collapsedView, frameList.getJSONObject(1), ViewIds.frameImage2, ViewIds.frameText2, ViewIds.frameClick2, extras, totalFrames, 2, position);
            if (totalFrames == 3) {
                //Frame 3
                setFrameContent(collapsedView, frameList.getJSONObject(2), ViewIds.frameImage3, ViewIds.frameText3, ViewIds.frameClick3, extras, totalFrames, 3, position);

            }
        }
        return collapsedView;
    }

    /**
     * Returns RETRY only when the image is required and did not load; every other path sets a
     * style and returns SUCCESS.
     */
    public final PushResult setNotificationStyle(Context context, Bundle extras) {
        Logger.debug("PushHandler.setNotificationStyle");
        if (hasImageUrl(extras)) {
            String message = getMessage(extras);
            if (TextUtils.isEmpty(message)) {
                message = "";
            }

            String imageUrl = getImageUrl(extras);
            JSONObject metaData = new JSONObject();
            boolean imgOpt = false;
            // A malformed meta string resets metaData to an empty object and leaves imgOpt false,
            // so the image then counts as required.
            try {
                if (extras.containsKey("meta")) {
                    String metaDataString = extras.getString("meta");
                    metaData = new JSONObject(metaDataString);
                }
                if (extras.containsKey("img_opt")) {
                    String imgOptstring = extras.getString("img_opt");
                    if (imgOptstring != null) {
                        imgOpt = Boolean.parseBoolean(imgOptstring);
                    }
                }
            } catch (Exception e) {
                metaData = new JSONObject();
            }
            Bitmap image = ImageLoader.getInstance(context).getBitmap(imageUrl, 1, context, metaData);
            // With img_opt "true", a failed download falls back to the big-text style below
            // instead of retrying.
            if (image == null && !imgOpt) {
                Logger.debug("Inside bitmap == null");
                return PushResult.RETRY;
            } else if (image != null) {
                Logger.debug("Inside bitmap != null");
                // The loaded image replaces the app icon that setDefaultIcon set as large icon,
                // and also serves as the big picture with the message as summary.
                image = ImageLoader.getInstance(context).resizeBitmap(image, context);
                setLargeIcon(image);
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(message);
                setStyle(style);
            } else {
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(message + " ");
                setStyle(style);
            }

        } else {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(getMessage(extras) + " ");
            setStyle(style);
        }
        return PushResult.SUCCESS;
    }

    /**
     * Runs in two passes. First it downloads each payload item's image and keeps only the items
     * whose bitmap loads, in order, in four parallel arrays. "image" and "lp" are required
     * (getString throws), while text and label default to empty. Second, it builds one page per
     * kept item, each holding frames consecutive items.
     */
    public final JSONArray generateCarouselFrameList(JSONArray carouselPayload, int frames) throws JSONException {
        Logger.debug("generateCarouselFrameList");
        JSONArray framesList = new JSONArray();
        carouselFrameCount = 0;
        JSONArray imgArray = new JSONArray();
        JSONArray dlArray = new JSONArray();
        JSONArray textArray = new JSONArray();
        JSONArray labelArray = new JSONArray();

        for (int index = 0; index < carouselPayload.length(); index++) {
            JSONObject iObj = carouselPayload.getJSONObject(index);
            String imageLink = iObj.getString("image");
            String deeplink = iObj.getString("lp");
            String text = iObj.optString("text", "");
            String label = iObj.optString("label", "");
            JSONObject meta = new JSONObject();
            Bitmap bitmap = ImageLoader.getInstance(context).getBitmap(imageLink, frames, context, meta);
            if (bitmap != null) {
                carouselFrameCount++;
                imgArray.put(imageLink);
                dlArray.put(deeplink);
                textArray.put(text);
                labelArray.put(label);
            }
        }
        for (int index = 0; index < imgArray.length(); index++) {
            JSONArray currentFrame = new JSONArray();
            for (int fIdx = 0; fIdx < frames; fIdx++) {
                JSONObject frameDetails = new JSONObject();
                // Example: with 4 kept images and frames 3, page 2 takes items 2, 3 and 0. The
                // modulo wraps past the end, and an empty kept list skips this loop, so it never
                // divides by zero.
                int calculatedIndex = (index + fIdx) % imgArray.length();
                frameDetails.put("img", imgArray.getString(calculatedIndex));
                frameDetails.put("dl", dlArray.getString(calculatedIndex));
                if (textArray.length() >= calculatedIndex) {
                    frameDetails.put("text", textArray.get(calculatedIndex));
                }
                if (labelArray.length() >= calculatedIndex) {
                    frameDetails.put("label", labelArray.get(calculatedIndex));
                }
                currentFrame.put(frameDetails);
            }
            framesList.put(currentFrame);
        }
        return framesList;
    }

    public final String getImageUrl(Bundle extras) {
        return extras.getString("imageURL");
    }

    /**
     * Both icons come from AsyncSdkTask; setNotificationStyle may later replace the large icon
     * with a downloaded image.
     */
    public final void setDefaultIcon() {
        setSmallIcon(AsyncSdkTask.getInstance(context).getSmallIcon());
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), AsyncSdkTask.getInstance(context).getAppIcon());
        setLargeIcon(icon);
    }

    /**
     * Builds the pushUnsubscribed event body; rid and meta default to empty strings.
     */
    public final JSONObject getNDLoggingBody(Bundle extras) {
        JSONObject logBody = new JSONObject();
        String rid = "";
        if (extras.containsKey("rid")) {
            rid = extras.getString("rid");
        }

        String label = null;
        if (extras.containsKey("label")) {
            label = extras.getString("label");
        }
        String meta = "";
        if (extras.containsKey("meta")) {
            // If the key holds a null value, the default "{}" is used.
            meta = extras.getString("meta", "{}");
            // The meta JSON gains the label (only when non-empty), the device details, and the
            // stored tokenized_cid and gcmToken, then is URL-encoded. On any failure meta keeps
            // its last assigned value: either the raw payload string, or the enriched but
            // unencoded JSON if only the encoding failed.
            try {
                JSONObject metaObj = new JSONObject(meta);
                if (label != null && !label.isEmpty()) {
                    metaObj.put("label", label);
                }

                metaObj = deviceInfo.appendDeviceDetails(metaObj);
                String tokenizedCid = DeviceTracker.getInstance(context).getStoredValue("tokenized_cid");
                metaObj.put("tokenized_cid", tokenizedCid);
                String token = DeviceTracker.getInstance(context).getStoredValue("gcmToken");
                metaObj.put("token", token);
                meta = metaObj.toString();
                Logger.debug("meta data: " + meta);
                meta = URLEncoder.encode(meta, "UTF-8");
            } catch (Exception e) {
                Logger.error("NotificationBuilder.getNDLoggingUrl: meta data is not valid: " + e.getMessage());
            }
        }

        try {
            logBody.put("event_source", "appSdk");
            logBody.put("event_sdk", "android");
            logBody.put("adv_id", deviceInfo.getAdvertisingId());
            logBody.put("rid", rid);
            logBody.put("meta", meta);
            logBody.put("event_type", "pushUnsubscribed");
        } catch (JSONException e) {
            Logger.error("getNDLoggingBody. Exception while creating body " + e.getMessage());
        }
        return logBody;
    }

    public final String getMessage(Bundle extras) {
        return extras.getString("message");
    }

    public final String getSubtext(Bundle extras) {
        return extras.getString("gcm_subtext");
    }

    public final String getTitle(Bundle extras) {
        return extras.getString("gcm_title");
    }

    /**
     * A missing, empty or non-numeric frames value gives 0, which showCarouselNotification rejects
     * along with negative values.
     */
    public final int getFrameCount(Bundle extras) {
        int frameCount = 0;
        try {
            String numFrames = extras.getString("frames");
            if (numFrames != null && !numFrames.isEmpty()) {
                frameCount = Integer.parseInt(numFrames);
            }
        } catch (Exception e) {
            Logger.error("Invalid number of frames in the payload: " + e.getMessage());
        }
        return frameCount;
    }

    public final boolean hasDeeplink(Bundle extras) {
        String deeplinkUrl = extras.getString("deeplink");
        return deeplinkUrl != null && !deeplinkUrl.isEmpty();
    }

    /**
     * Checks only that the key exists, so a null URL value still takes the image path in
     * setNotificationStyle.
     */
    public final boolean hasImageUrl(Bundle extras) {
        return extras.containsKey("imageURL");
    }

    /**
     * Runs three gates in order: the app push flag and system permission, then channel importance,
     * then title and message. The first two also log a pushUnsubscribed event; missing content
     * only logs an error. AsyncSdkTask's notification state is set to false on every call, before
     * any check.
     */
    public final boolean canShowNotification(Bundle extras) {
        AsyncSdkTask.getInstance(context).setNotificationState(false);
        if (!AsyncSdkTask.getInstance(context).isPushEnabled() || !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Logger.error("Notification service disabled. Will not show notification");
            logUnsubscribed(extras);
            return false;
        }
        if (!TextUtils.isEmpty(channelId)) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                Logger.error("Notification channel service disabled. Will not show notification");
                logUnsubscribed(extras);
                return false;
            }
        }

        if (TextUtils.isEmpty(getTitle(extras)) || TextUtils.isEmpty(getMessage(extras))) {
            Logger.error("Notification received without title or message. Will not show notification");
            return false;
        }
        return true;
    }

    /**
     * Sends the getNDLoggingBody result through DeviceTracker, keyed by the rid that DeviceTracker
     * derives from the extras.
     */
    public final void logUnsubscribed(Bundle extras) {
        String rid = deviceInfo.getRid(extras);
        JSONObject logBody = getNDLoggingBody(extras);
        deviceInfo.logEvent(rid, extras, logBody);
    }

    /**
     * Sets the parts shared by every push type. The click intent and auto-cancel are set only when
     * a deeplink exists, but the delete intent is always set. Both intents come from the same
     * extras and request code, and their different actions keep them from replacing each other.
     */
    public final void setupNotificationContent(Bundle extras) {
        if (!TextUtils.isEmpty(getSubtext(extras))) {
            setSubText(getSubtext(extras));
        }
        setContentTitle(getTitle(extras));
        setContentText(getMessage(extras));
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (extras.containsKey("sound")) {
            String soundName = extras.getString("sound");
            // getIdentifier returns 0 when no raw resource of that name exists, and then the
            // default notification sound stays.
            int soundId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
            if (soundId != 0) {

                soundUri = Uri.parse("android.resource://" +
                        context.getPackageName() + "/raw/" + soundName);


                Logger.debug("have the resource " + soundUri);
            }
        }

        setSound(soundUri);
        setDefaultIcon();

        if (hasDeeplink(extras)) {
            setAutoCancel(true);
            setContentIntent(buildActivityIntent("lem_notification_clicked", extras));
        }
        setDeleteIntent(buildActivityIntent("lem_notification_deleted", extras));
        setChannelId(channelId);
    }

    /**
     * Returns FAILURE when a gate fails, a button is malformed, a carousel cannot be shown or
     * anything throws. Audio types post nothing and also end at FAILURE. If getPushType returns
     * null, toLowerCase throws and the catch turns that into FAILURE.
     */
    public PushResult createNotification(Bundle extras) {
        Logger.debug("NotificationBuilder.createNotification.");
        try {
            if (!canShowNotification(extras)) {
                return PushResult.FAILURE;
            }

            setupNotificationContent(extras);
            String pushType = PayloadUtils.getPushType(extras).toLowerCase();

            // A true result means a button failed validation, which drops the whole notification.
            if (addButtons(extras)) {
                return PushResult.FAILURE;
            }

            if ("df".equals(pushType) || "carousel".equals(pushType)) {
                // The carousel id is copied into the extras, so the intents built for the frames
                // carry it.
                extras.putString("nid", String.valueOf(notificationId));
                Logger.debug("createNotification. show carousel push");
                if (showCarouselNotification(extras)) {
                    return PushResult.SUCCESS;
                } else {
                    return PushResult.FAILURE;
                }
            } else if ("audio".equals(pushType) || "lem_notification_audio_play".equals(pushType) || "lem_notification_audio_pause".equals(pushType) || "lem_notification_audio_completed".equals(pushType)) {
                // audio pushes are not shown by this builder
            } else {
                Logger.debug("createNotification. show normal push");
                PushResult result = PushResult.SUCCESS;
                result = setNotificationStyle(context, extras);
                if (!result.equals(PushResult.SUCCESS)) {
                    return result;
                }
                createNormalNotification(extras);
                return result;
            }
        } catch (Exception e) {
            Logger.error("Exception in NotificationBuilder.createNotification: " + e.toString());
        }
        return PushResult.FAILURE;
    }

    /**
     * Catches Throwable, so a failed build or notify is only logged and createNotification still
     * returns SUCCESS.
     */
    public final void createNormalNotification(Bundle extras) {
        try {
            setAutoCancel(true);
            setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
            Notification notification = build();
            int id = PayloadUtils.getNotificationId(extras);
            NotificationManagerCompat.from(context).notify(id, notification);
        } catch (Throwable e) {
            Logger.error("Exception in NotificationBuilder.createNormalNotification: " + e.getMessage());
        }
    }

    /**
     * Adds the first three entries of the button JSON array as actions, at most. A missing or
     * empty value returns false, and malformed JSON throws JSONException.
     */
    public final boolean addButtons(Bundle extras) throws JSONException {
        if (extras.containsKey("button")) {
            String buttons = extras.getString("button");
            if (buttons == null || buttons.isEmpty()) {
                return false;
            }

            JSONArray bArray = new JSONArray(buttons);

            for (int i = 0; i < bArray.length() && i < 3; i++) {
                JSONObject bObject = bArray.getJSONObject(i);
                String buttonText = bObject.optString("text", "");
                String deeplinkUrl = bObject.optString("lp", "");
                JSONObject ackObj = bObject.optJSONObject("ack");
                String buttonType = bObject.optString("lp_type", "");
                // A button is valid when it has text and either an lp deeplink or an ack object
                // with lp_type "close". On an invalid button this returns true, but any earlier
                // buttons stay added to this builder.
                if (TextUtils.isEmpty(buttonText) || (TextUtils.isEmpty(deeplinkUrl) && (ackObj == null || !"close".equals(buttonType)))) {
                    Logger.error("Button text: " + buttonText + " or (lp: " + deeplinkUrl + "and ack: null) is empty"
                    );
                    return true;
                }
                // Every button shares the notification id as request code; the index appended to
                // each action keeps their PendingIntents apart.
                int requestCode = PayloadUtils.getNotificationId(extras);
                int buttonId = ViewIds.icon;
                // lp_type "close" wins even when an ack object is present, so the ack service
                // intent is used only for buttons that are not close buttons.
                if ("close".equals(buttonType)) {
                    addAction(buttonId, buttonText, buildButtonActivityIntent("lem_notification_btn_close" + i, extras, deeplinkUrl, requestCode, buttonText, null));
                } else if (ackObj == null) {
                    addAction(buttonId, buttonText, buildButtonActivityIntent("lem_notification_btn_clicked" + i, extras, deeplinkUrl, requestCode, buttonText, null));
                } else {
                    addAction(buttonId, buttonText, buildAckServiceIntent("lem_notification_btn_ack" + i, extras, ackObj, requestCode, buttonText));
                }
            }
        }
        return false;
    }

    /**
     * Set the content of one carousel notification frame
     *
     * @param collapsedView RemoteViews
     * @param frame         JSONObject
     * @param frameId       int
     * @param textId        int
     * @param clickId       int
     * @param extras        Bundle
     * @param totalFrames   int
     * @param frameNumber   int
     * @param position      int
     * @throws JSONException if a JSONObject error occurs
     */
    public final void setFrameContent(RemoteViews collapsedView, JSONObject frame, int frameId, int textId, int clickId, Bundle extras, int totalFrames, int frameNumber, int position) throws JSONException {
        // Frames built by generateCarouselFrameList always contain img, dl, text and label, so
        // these getString calls find their keys.
        String imageUrl = frame.getString("img");
        JSONObject metaData = new JSONObject();
        Bitmap bitmap = ImageLoader.getInstance(context).getBitmap(imageUrl, totalFrames, context, metaData);

        // A null bitmap leaves the slot's image as the layout defines it, but the click intent and
        // text are still set.
        if (bitmap != null) {
            collapsedView.setImageViewBitmap(frameId, bitmap);
        }

        // frameNumber (1 to 3) serves as the base request code, and three times position is added
        // to it inside buildButtonActivityIntent.
        collapsedView.setOnClickPendingIntent(clickId, buildButtonActivityIntent("lem_notification_clicked", extras, frame.getString("dl"), frameNumber, frame.getString("label"), position));

        // Without a text key, the text view's children are removed.
        if (frame.has("text")) {
            collapsedView.setTextViewText(textId, frame.getString("text"));
        } else {
            collapsedView.removeAllViews(textId);
        }
    }

    /**
     * Returns false on a non-positive frame count or too few loaded images; otherwise it posts and
     * returns true. A RuntimeException from notify is only logged.
     */
    public final boolean showCarouselNotification(Bundle extras) throws JSONException {
        Logger.debug("showCarouselNotification. called");
        NotificationManagerCompat.from(context).cancel(notificationId);
        int frames = getFrameCount(extras);
        if (frames <= 0) {
            Logger.error("Invalid number of frames: " + frames);
            return false;
        }
        // A cp value that is not a valid JSON array throws here, and createNotification turns that
        // into FAILURE.
        JSONArray carouselPayload = new JSONArray(extras.getString("cp"));
        //cp is a json string that's included in the push payload and contains image, deeplink, text and label
        JSONArray carouselFrameList = generateCarouselFrameList(carouselPayload, frames);
        // Needs more loaded images than frames. Example: with frames 3, four loaded images pass
        // and three do not.
        if (carouselFrameCount <= frames) {
            Logger.debug("number of downloaded images is less than number of frames. Will not show push notification");
            return false;
        }
        setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        setOnlyAlertOnce(true);
        RemoteViews ex = new RemoteViews(context.getPackageName(), LayoutIds.carouselExpanded);
        for (int frameIdx = 0; frameIdx < carouselFrameList.length(); frameIdx++) {
            // Each page index is written into the shared extras before that page's intents are
            // built, so the key holds the last index once the loop ends.
            extras.putInt("position", frameIdx);
            RemoteViews content = createCarouselFrameView(context, extras, carouselFrameList.getJSONArray(frameIdx), frameIdx);
            ex.addView(ViewIds.carouselContainer, content);
        }
        setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        // The collapsed view stays the standard content from setupNotificationContent, and the
        // expanded view shows the carousel pages.
        setCustomBigContentView(ex);
        try {
            NotificationManagerCompat.from(context).notify(notificationId, build());
        } catch (RuntimeException e) {
            Logger.error("showCarouselNotification RuntimeException " + e);
        }
        Logger.debug("showCarouselNotification. finished showing  notification with frames " + frames);
        return true;
    }

}
