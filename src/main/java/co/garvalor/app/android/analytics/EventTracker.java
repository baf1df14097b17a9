/*
 * Turns app lifecycle moments (install, update, open, background, crash, session end) into JSON
 * track events and hands each one to a task that sends it to the configured dispatch host. Each
 * track method gathers its non-empty values into Properties and calls trackEvent. trackEvent marks
 * the event time in SessionManager, builds the base payload and calls sendEvent. EventSender then
 * adds device context, ids, timestamps and the write key before passing the payload to
 * EventUploader. The tracker and the DeviceTracker it last used are held in static fields shared
 * by all callers.
 */
package co.garvalor.app.android.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import co.garvalor.app.android.DeviceTracker;
import co.garvalor.app.android.EventUploader;
import co.garvalor.app.android.Logger;
import co.garvalor.app.android.Properties;
import co.garvalor.app.android.SdkConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class EventTracker {

    /**
     * Set on each send by EventSender and read back through getUtils in the same method, so it
     * holds the DeviceTracker of the most recent send.
     */
    @SuppressLint("StaticFieldLeak")
    public static DeviceTracker utils;
    @SuppressLint("StaticFieldLeak")
    public static EventTracker instance;
    public Context context;

    /**
     * A null context is logged but still stored, and later SessionManager and SdkConfig lookups
     * receive it as is.
     */
    public EventTracker(Context context) {
        if (context == null) {
            Logger.error("Context passed is null");
        }
        this.context = context;
    }

    public static DeviceTracker getUtils() {
        return utils;
    }

    public static void setUtils(DeviceTracker utils) {
        EventTracker.utils = utils;
    }

    /**
     * Synchronized lazy singleton: the context from the first call is kept, and contexts passed
     * later are ignored.
     */
    public static synchronized EventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EventTracker(context);
        }
        return instance;
    }

    public void trackSessionStarted() {
        trackEvent("Application Session Started", null);
    }

    public void trackBackgrounded(Properties properties) {
        trackEvent("Application Backgrounded", properties);
    }

    /**
     * With an empty report the event is still sent, just without a crash_report property.
     */
    public void trackCrash(String crashReport) {
        Properties.Builder builder = new Properties.Builder();
        if (!TextUtils.isEmpty(crashReport)) {
            builder.put("crash_report", crashReport);
        }
        trackEvent("Application Crashed", builder.build());
    }

    /**
     * All steps run inside a catch-all, so a failure in session bookkeeping or JSON building is
     * logged and the event dropped, never thrown to the caller.
     */
    public final void trackEvent(String eventName, Properties properties) {
        try {
            if (TextUtils.isEmpty(eventName)) {
                Logger.error("Event name is missing from track event");
                return;
            }
            // Every tracked event refreshes lastEventSent and, during an active session, the
            // stored session epoch. This includes events later dropped for lack of config or
            // advertising id.
            SessionManager.getInstance(context).recordEventSent();
            // For the session-concluded event, a new session starts here when none is active. For
            // an active session that isExpired reports as stale, GarvalorAppSessionWorker is
            // scheduled 200 ms out. Since lastEventSent was just set to now, only a last app-seen
            // time more than 20 minutes back can make it stale, for example one 25 minutes old.
            if (eventName.equals("Application Session Concluded")) {
                if (!SessionManager.getInstance(context).isActive()) {
                    SessionManager.getInstance(context).startSession();
                } else if (SessionManager.getInstance(context).isExpired()) {
                    GarvalorAppSessionWorker.scheduleWork(context, 200L, TimeUnit.MILLISECONDS);
                }
            }

            JSONObject jsonObject = new JSONObject();
            // A null Properties becomes an empty properties object rather than being left out.
            Map<String, String> propertiesMap = properties != null ? properties.getMap() : new HashMap<>();
            JSONObject jsonObjectProperties = new JSONObject(propertiesMap);
            // putOpt skips the key when the user id is null, so such events carry no userId field.
            jsonObject.putOpt("userId", SdkConfig.getInstance(context).getUserId());
            jsonObject.put("properties", jsonObjectProperties);
            jsonObject.put("type", "track");
            jsonObject.put("event", eventName);
            sendEvent(jsonObject);

        } catch (Throwable t) {
            Logger.error("Exception in track event " + t);
        }
    }

    public void trackInstalled(String version, String build) {
        Properties.Builder builder = new Properties.Builder();
        if (!TextUtils.isEmpty(version)) {
            builder.put("version", version);
        }
        if (!TextUtils.isEmpty(build)) {
            builder.put("build", build);
        }
        trackEvent("Application Installed", builder.build());
    }

    /**
     * Empty values are omitted.
     */
    public void trackSessionConcluded(String length, String currentSessionTimeStamp, String nowTimestamp) {
        // Null and empty strings are both caught by TextUtils.isEmpty, so the event may carry no
        // properties at all.
        Properties.Builder builder = new Properties.Builder();
        if (!TextUtils.isEmpty(length)) {
            builder.put("length", length);
        }
        if (!TextUtils.isEmpty(currentSessionTimeStamp)) {
            builder.put("sessionId", currentSessionTimeStamp);
        }
        if (!TextUtils.isEmpty(nowTimestamp)) {
            builder.put("lastEventTimestamp", nowTimestamp);
        }
        trackEvent("Application Session Concluded", builder.build());
    }

    public void trackUpdated(String parameterPrevVersion, String parameterPrevBuild, String parameterVersion, String parameterBuild) {
        Properties.Builder builder = new Properties.Builder();
        if (!TextUtils.isEmpty(parameterPrevVersion)) {
            builder.put("previous_version", parameterPrevVersion);
        }
        if (!TextUtils.isEmpty(parameterPrevBuild)) {
            builder.put("previous_build", parameterPrevBuild);
        }
        if (!TextUtils.isEmpty(parameterVersion)) {
            builder.put("version", parameterVersion);
        }
        if (!TextUtils.isEmpty(parameterBuild)) {
            builder.put("build", parameterBuild);
        }
        trackEvent("Application Updated", builder.build());
    }

    /**
     * A new EventSender is created for each event, so events never share a task object.
     */
    public final void sendEvent(JSONObject jsonObjectEvent) {
        Logger.verbose("GarvalorAppEvents.sendEventDataToServer");
        EventSender eventSender = new EventSender(context);
        eventSender.execute(jsonObjectEvent);
    }

    public void trackOpened(boolean fromBackground, String parameterVersion, String parameterBuild) {
        Properties.Builder builder = new Properties.Builder();
        // from_background is always present, written as the string "true" or "false", unlike the
        // optional version and build.
        builder.put("from_background", String.valueOf(fromBackground));
        if (!TextUtils.isEmpty(parameterVersion)) {
            builder.put("version", parameterVersion);
        }
        if (!TextUtils.isEmpty(parameterBuild)) {
            builder.put("build", parameterBuild);
        }
        trackEvent("Application Opened", builder.build());
    }

    /**
     * Task that completes a track payload and uploads it. execute hands the JSONObject to
     * doInBackground, whose result is passed to onPostExecute.
     */
    public static class EventSender extends AsyncSdkTask {

        public Context context;

        public EventSender(Context context) {
            this.context = context;
        }

        @Override
        public Object doInBackground(Object jsonObjectEvent) {
            return sendEventToServer((JSONObject) jsonObjectEvent);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onError(Exception e) {
            Logger.error("Exception in sendEventDataToServer " + e);
        }

        @Override
        public void onPostExecute(Object result) {
            // The result is cast to Boolean and forwarded to the base class's onPostExecute
            // through postResult.
            postResult((Boolean) result);

        }

        public Boolean sendEventToServer(JSONObject jsonObjectEvent) {
            try {
                Logger.verbose("GarvalorAppEvents.MyGarvalorAsyncTask.doInBackground");

                // Fetching DeviceTracker here and publishing it through setUtils makes the
                // getUtils calls below use this same instance.
                DeviceTracker tempUtils = DeviceTracker.getInstance(context);
                EventTracker.setUtils(tempUtils);
                if (tempUtils == null) {
                    Logger.error("Failed to initialize Utils. Not sending event to server");
                }
                String eventDispatchHostPath = SdkConfig.getInstance(context).getEventDispatchHostPath();
                String writeKey = SdkConfig.getInstance(context).getWriteKey();
                // Without a dispatch host path or a write key nothing is uploaded; the problem is
                // logged and the event dropped.
                if (TextUtils.isEmpty(eventDispatchHostPath) || TextUtils.isEmpty(writeKey)) {
                    Logger.error("Garvalor sdk not properly initialized");
                    return false;
                }
                Map<String, String> extraParams = new HashMap<String, String>();
                // The token from SdkConfig is passed to buildContext as an extra parameter.
                extraParams.put("token", SdkConfig.getInstance(context).getToken());
                JSONObject jsonObjectContext = EventTracker.getUtils().buildContext(extraParams);
                // getJSONObject throws when the context has no device object, and the catch below
                // logs that. optString gives an empty string when only advertisingId is missing.
                String advertisingId = jsonObjectContext.getJSONObject("device").optString("advertisingId");

                ///Check whether the Advertising id found or not, and then send the event to server
                if (TextUtils.isEmpty(advertisingId)) {
                    Logger.error("Advertising Id not found. Not sending the event. json:" + jsonObjectContext.toString());
                    return false;
                }

                // The fields are added to the same JSONObject built by trackEvent, which is
                // changed in place before upload.
                jsonObjectEvent.put("context", jsonObjectContext);
                // One UTC instant, formatted by Joda's ISO 8601 toString, fills sentAt,
                // originalTimestamp and timestamp alike.
                DateTime utcTime = new DateTime(DateTimeZone.UTC);
                String timestamp = utcTime.toString();
                jsonObjectEvent.put("id", EventTracker.getUtils().getId());
                // messageId is a fresh random UUID for each send, while id comes from
                // DeviceTracker.
                jsonObjectEvent.put("messageId", UUID.randomUUID().toString());
                jsonObjectEvent.put("sentAt", timestamp);
                jsonObjectEvent.put("originalTimestamp", timestamp);
                jsonObjectEvent.put("timestamp", timestamp);
                jsonObjectEvent.put("writeKey", writeKey);

                EventUploader.getInstance().send(eventDispatchHostPath, jsonObjectEvent);

            } catch (Throwable t) {
                Logger.error("Exception in sendEventDataToServer " + t);
            }
            return false;
        }

        /**
         * Lets onPostExecute reach the superclass implementation with the typed result.
         */
        public void postResult(Boolean result) {
            super.onPostExecute(result);
        }
    }
}
