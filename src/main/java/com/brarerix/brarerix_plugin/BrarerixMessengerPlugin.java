/*
 * Bridges a Flutter method channel to the messenger client's SprConfig singleton on Android. Calls
 * from Dart arrive in onMethodCall, are routed by name to a handler, and each handler converts the
 * Dart arguments (maps, strings, booleans) into SDK objects or Android Bundles. It then calls
 * SprConfig and answers the call. Callbacks the SDK raises later are sent back the other way:
 * listeners, delegates and the optional log transport post named messages to Dart through
 * postToDart, which always hops to the main thread first. The channel must be attached before any
 * handler or callback runs, and take_off expects the engine's application context.
 */
package com.brarerix.brarerix_plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.brarenor.messengerclient.config.SprConfig;
import com.brarenor.messengerclient.config.bean.AnalyticsHandler;
import com.brarenor.messengerclient.config.bean.ConversationDetails;
import com.brarenor.messengerclient.config.bean.LoggerConfig;
import com.brarenor.messengerclient.config.bean.MessengerDelegate;
import com.brarenor.messengerclient.config.bean.NotificationIcon;
import com.brarenor.messengerclient.config.bean.PushManager;
import com.brarenor.messengerclient.config.bean.SprInitConfig;
import com.brarenor.messengerclient.config.bean.UnreadStatus;
import com.brarenor.messengerclient.config.bean.User;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Acts as the plugin instance the Flutter engine binds; its fields are filled in by the engine and
 * activity lifecycle callbacks, not by a constructor.
 */
public class BrarerixMessengerPlugin extends Application implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

  /**
   * Created in onAttachedToEngine and used both to receive Dart calls and to push SDK callbacks
   * back to Dart.
   */
  public MethodChannel methodChannel;
  /**
   * Set on activity attach or reattach and reset to null on both kinds of detach, so it is null
   * during a configuration change.
   */
  public Activity activity;
  /**
   * Taken from the engine binding; used for the notification icon lookup, passed to
   * handlePushEvent and cast to Application for takeOff.
   */
  public Context applicationContext;
  /**
   * Bound to the main looper so every outgoing channel message runs on the platform main thread,
   * whatever thread the SDK callback used.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());


  // Helper to send log message
  public final void sendLoggerLog(LoggerConfig.LogLevel level, ArrayList<String> logs) {
    // Matches the shape of the logger's custom transport so buildLoggerConfig can pass it as a
    // method reference. The level goes to Dart as its numeric value together with the list of log
    // lines.
    HashMap<String, Object> map = new HashMap<>();
    map.put("level", level.getValue());
    map.put("logs", logs);
    postToDart("loggerWrite", map);
  }

  public final void postToDart(final String method, final Object data) {
    // Flutter requires channel messages to be sent on the main thread, so the send is queued there
    // rather than run inline on the caller's thread.
    mainHandler.post(() -> invokeChannelMethod(method, data));
  }

  public final void invokeChannelMethod(String method, Object data) {
    // No reply callback is passed, so any value the Dart side returns is discarded and sends are
    // fire-and-forget.
    methodChannel.invokeMethod(method, data);
  }


  public final void sendEventMessage(String eventGroup, String eventType, String payload) {
    // Dart receives the three event strings under fixed keys, so renaming a key here breaks the
    // Dart listener.
    HashMap<String, String> map = new HashMap<>();
    map.put("eventGroup", eventGroup);
    map.put("eventType", eventType);
    map.put("payload", payload);
    postToDart("onEvent", map);
  }


  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // The channel name must equal the one the Dart side opens; otherwise calls in both directions
    // go unanswered.
    methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.brarerix.brarerix_messenger_plugin");
    methodChannel.setMethodCallHandler(this);
    applicationContext = flutterPluginBinding.getApplicationContext();
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Each handler answers exactly once: success when the SDK call returns, or error code "error"
    // with the exception's message when anything in the handler throws.
    switch (call.method) {
      case "get_auth_session_status":
        handleGetAuthSessionStatus(call, result);
        break;
      case "set_events_listener":
        handleSetEventsListener(call, result);
        break;
      case "set_messenger_delegate":
        handleSetMessengerDelegate(call, result);
        break;
      case "set_analytics_handler":
        handleSetAnalyticsHandler(call, result);
        break;
      case "take_off":
        handleTakeOff(call, result);
        break;
      case "clear_session":
        handleClearSession(call, result);
        break;
      case "logout":
        handleLogout(call, result);
        break;
      case "update_user":
        handleUpdateUser(call, result);
        break;
      case "update_custom_user":
        handleUpdateCustomUser(call, result);
        break;
      case "update_conversation_context":
        handleUpdateConversationContext(call, result);
        break;
      case "update_client_context":
        handleUpdateClientContext(call, result);
        break;
      case "update_user_context":
        handleUpdateUserContext(call, result);
        break;
      case "update_widget":
        handleUpdateWidget(call, result);
        break;
      case "update_locale":
        handleUpdateLocale(call, result);
        break;
      case "update_theme_mode":
        handleUpdateThemeMode(call, result);
        break;
      case "get_unread_messages":
        handleGetUnreadMessages(call, result);
        break;
      case "get_open_conversations":
        handleGetOpenConversations(call, result);
        break;
      case "delete_conversation":
        handleDeleteConversation(call, result);
        break;
      case "delete_all_conversations":
        handleDeleteAllConversations(call, result);
        break;
      case "close_conversation":
        handleCloseConversation(call, result);
        break;
      case "close_all_conversations":
        handleCloseAllConversations(call, result);
        break;
      case "go_back":
        handleGoBack(call, result);
        break;
      case "close_messenger":
        handleCloseMessenger(call, result);
        break;
      case "set_auto_request_notification_permissions":
        handleAutoRequestPermissions(call, result);
        break;
      case "handle_push_event":
        handleHandlePushEvent(call, result);
        break;
      case "handle_push_notification":
        handleHandlePushNotification(call, result);
        break;
      case "set_push_enabled":
        handleSetPushEnabled(call, result);
        break;
      case "set_push_registration_token":
        handleSetPushRegistrationToken(call, result);
        break;
      case "start_application":
        handleStartApplication(call, result);
        break;
      case "can_handle_push_event":
        handleCanHandlePushEvent(call, result);
        break;
      default:
        // An unknown method name is reported as an ordinary error with code "error", not as
        // notImplemented.
        result.error("error", "Method not found", null);
    }
  }

  public final void handleGetAuthSessionStatus(MethodCall call, Result result) {
    try {
      // The SDK call's outcome is not put into the reply, which is always null; Dart only learns
      // whether the call threw.
      SprConfig.getInstance().getAuthSessionStatus();
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleSetEventsListener(MethodCall call, Result result) {
    try {
      // The listener lives as long as SprConfig keeps it, and each event becomes an "onEvent"
      // message to Dart.
      SprConfig.getInstance().setEventsListener((eventGroup, eventType, payload) -> {
        sendEventMessage(eventGroup, eventType, payload);
      });
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleSetMessengerDelegate(MethodCall call, Result result) {
    try {
      // Each delegate callback is turned into a channel message named after it, so Dart needs a
      // handler for each of the three names.
      SprConfig.getInstance().setMessengerDelegate(new MessengerDelegate() {
        @Override
        public void handleExternalAction(HashMap<String, String> actionData) {
          postToDart("handleExternalAction", actionData);
        }

        @Override
        public void onUpdateUnreadMessagesCount(UnreadStatus unreadStatus) {
          // The SDK's UnreadStatus object cannot cross the channel, so it is first flattened into
          // a map of standard types.
          HashMap<String, Object> map = toUnreadStatusMap(unreadStatus);
          postToDart("onUpdateUnreadMessagesCount", map);
        }

        @Override
        public void onUpdateNumberOfOpenConversations(Integer numOfOpenConversations) {
          // The count is sent as a bare Integer rather than wrapped in a map.
          postToDart("onUpdateNumberOfOpenConversations", numOfOpenConversations);
        }
      });
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleSetAnalyticsHandler(MethodCall call, Result result) {
    try {
      // Screen names go to Dart as a plain string; events are wrapped with the same
      // "eventType"/"payload" keys that onEvent messages use.
      SprConfig.getInstance().setAnalyticsHandler(new AnalyticsHandler() {
        @Override
        public void trackScreen(String screenName) {
          postToDart("trackScreen", screenName);
        }

        @Override
        public void trackEvent(String eventName, String data) {
          HashMap<String, String> map = new HashMap<>();
          map.put("eventType", eventName);
          map.put("payload", data);
          postToDart("trackEvent", map);
        }
      });
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleTakeOff(MethodCall call, Result result) {
    try {
      // A missing "config" argument makes buildConfig throw, and the call is answered with an
      // error.
      Map<String, Object> rawConfig = call.argument("config");

      SprConfig sprConfig = SprConfig.getInstance();
      // buildConfig has a side effect: it may already install the notification icon on the push
      // manager before takeOff runs.
      SprInitConfig config = buildConfig(rawConfig);
      try {
        // The video package is looked up by name through reflection, so the plugin builds and runs
        // whether or not that class is on the classpath; any failure is swallowed and config's
        // packages are left unset.
        Class<?> clazz = Class.forName("com.brentvatne.react.ReactVideoPackage");
        Constructor<?> constructor = clazz.getDeclaredConstructor();
        Object instance = constructor.newInstance();

        ReactPackage reactPackage = (ReactPackage) instance;
        // The single package is copied into an ArrayList because setPackages takes that type, not
        // the immutable singleton list.
        ArrayList<ReactPackage> packages = new ArrayList<>(Collections.singletonList(reactPackage));
        config.setPackages(packages);
      } catch (Exception e) {
        // the video package is optional; continue without it
      }
      // The cast assumes the context from the engine binding is the Application object; if it is
      // not, the ClassCastException is reported to Dart as an error.
      sprConfig.takeOff((Application) applicationContext, config);
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleClearSession(MethodCall call, Result result) {
    try {
      SprConfig.getInstance().clearSession();
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleLogout(MethodCall call, Result result) {
    try {
      SprConfig.getInstance().logout();
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleUpdateUser(MethodCall call, Result result) {
    try {
      Map<String, Object> user = call.argument("user");
      SprConfig.getInstance().updateUser(buildUser(user));
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleUpdateCustomUser(MethodCall call, Result result) {
    try {
      Map<String, Object> customUser = call.argument("customUser");
      // The custom user map is passed through unchanged, with no conversion.
      SprConfig.getInstance().updateCustomUser(customUser);
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleUpdateConversationContext(MethodCall call, Result result) {
    try {
      Map<String, Object> cc = call.argument("conversationContext");
      // A null argument makes toBundle throw, so omitting the context yields an error reply rather
      // than an empty update.
      SprConfig.getInstance().updateConversationContext(toBundle(cc));
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleUpdateClientContext(MethodCall call, Result result) {
    try {
      Map<String, Object> cc = call.argument("clientContext");
      SprConfig.getInstance().updateClientContext(toBundle(cc));
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleUpdateUserContext(MethodCall call, Result result) {
    try {
      Map<String, Object> uc = call.argument("userContext");
      SprConfig.getInstance().updateUserContext(toBundle(uc));
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleUpdateWidget(MethodCall call, Result result) {
    try {
      String widgetId = call.argument("id");
      Map<String, Object> details = call.argument("details");
      // details is required and checked before conversion; widgetId is passed through even if
      // null.
      SprConfig.getInstance().updateWidget(widgetId, buildDetails(Objects.requireNonNull(details)));
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleUpdateLocale(MethodCall call, Result result) {
    try {
      String locale = call.argument("locale");
      SprConfig.getInstance().updateLocale(locale);
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleUpdateThemeMode(MethodCall call, Result result) {
    try {
      String themeMode = call.argument("themeMode");
      SprConfig.getInstance().updateThemeMode(themeMode);
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleGetUnreadMessages(MethodCall call, Result result) {
    try {
      SprConfig.getInstance().getUnreadMessages();
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleGetOpenConversations(MethodCall call, Result result) {
    try {
      SprConfig.getInstance().getOpenConversations();
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleDeleteConversation(MethodCall call, Result result) {
    try {
      SprConfig.getInstance().deleteConversation();
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleDeleteAllConversations(MethodCall call, Result result) {
    try {
      SprConfig.getInstance().deleteAllConversations();
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleCloseConversation(MethodCall call, Result result) {
    try {
      SprConfig.getInstance().closeConversation();
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleCloseAllConversations(MethodCall call, Result result) {
    try {
      SprConfig.getInstance().closeAllConversations();
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleGoBack(MethodCall call, Result result) {
    try {
      SprConfig.getInstance().goBack();
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleCloseMessenger(MethodCall call, Result result) {
    try {
      SprConfig.getInstance().closeMessenger();
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleAutoRequestPermissions(MethodCall call, Result result) {
    try {
      Boolean autoRequestNotificationPermissions = call.argument("autoRequestNotificationPermissions");
      // The Boolean comes straight from the call arguments, so a missing key passes null on to the
      // push manager.
      SprConfig.getInstance().getPushManager().setAutoRequestNotificationPermissions(autoRequestNotificationPermissions);
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleHandlePushEvent(MethodCall call, Result result) {
    try {
      Map<String, Object> message = call.argument("message");
      // Unlike handlePushNotification, this call also needs the application context.
      SprConfig.getInstance().getPushManager().handlePushEvent(applicationContext, message);
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleHandlePushNotification(MethodCall call, Result result) {
    try {
      Map<String, Object> message = call.argument("message");
      SprConfig.getInstance().getPushManager().handlePushNotification(message);
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleSetPushEnabled(MethodCall call, Result result) {
    try {
      Boolean pushEnabled = call.argument("pushEnabled");
      SprConfig.getInstance().getPushManager().setPushEnabled(pushEnabled);
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleSetPushRegistrationToken(MethodCall call, Result result) {
    try {
      String token = call.argument("token");
      // The token is required; a missing one fails fast with NullPointerException and an error
      // reply.
      SprConfig.getInstance().getPushManager().setPushRegistrationToken(Objects.requireNonNull(token));
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleStartApplication(MethodCall call, Result result) {
    try {
      Map<String, Object> launchOptions = call.argument("launchOptions");
      Map<String, Object> chatInitialisationContext = call.argument("chatInitialisationContext");
      // Both maps are required and are nested as sub-bundles under fixed keys; a null map makes
      // toBundle throw before startApplication is reached.
      Bundle dataBundle = new Bundle();
      dataBundle.putBundle("launchOptions", toBundle(launchOptions));
      dataBundle.putBundle("chatInitialisationContext", toBundle(chatInitialisationContext));
      SprConfig.getInstance().startApplication(dataBundle);
      result.success(null);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public final void handleCanHandlePushEvent(MethodCall call, Result result) {
    try {
      PushManager pushManager = SprConfig.getInstance().getPushManager();
      Map<String, Object> message = call.argument("message");
      // This is the only handler whose reply carries a value: the boolean verdict from the push
      // manager.
      boolean canHandle = pushManager.canHandlePushEvent(Objects.requireNonNull(message));
      result.success(canHandle);
    } catch (Exception e) {
      result.error("error", e.getMessage(), null);
    }
  }

  /**
   * Copies only String, nested Map, ArrayList and Boolean values, recursing into nested maps.
   * Values of any other type, such as numbers or null, are skipped without notice. For example,
   * {"a":"x","n":3,"m":{"b":true}} becomes a Bundle with string a and a sub-bundle m holding
   * boolean b, and n is dropped. The input map itself must not be null.
   */
  public final Bundle toBundle(Map<String, Object> map) {
    Bundle result = new Bundle();

    for (Map.Entry<String, Object> entry : map.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();

      if (value instanceof String) {
        result.putString(key, (String) value);
      } else if (value instanceof Map) {
        // nested map -> nested bundle
        //noinspection unchecked
        result.putBundle(key, toBundle((Map<String, Object>) value));
      } else if (value instanceof ArrayList) {

        // List elements are taken to be strings and copied into a String array, because Bundle
        // stores string lists as arrays here.
        ArrayList<String> list = (ArrayList<String>) value;
        String[] array = new String[list.size()];
        list.toArray(array);
        result.putStringArray(key, array);

      } else if (value instanceof Boolean) {
        result.putBoolean(key, (Boolean) value);
      }
    }

    return result;
  }

  public final SprInitConfig buildConfig(Map<String, Object> rawConfig) {
    SprInitConfig config = new SprInitConfig();

    // These ten keys are required. Any missing one throws NullPointerException, which
    // handleTakeOff turns into an error reply. The string fields use toString, so non-string
    // values are accepted, while disableAttachment must be a real Boolean.
    config.setSkin(Objects.requireNonNull(rawConfig.get("skin")).toString());
    config.setAppId(Objects.requireNonNull(rawConfig.get("appId")).toString());
    config.setAppKey(Objects.requireNonNull(rawConfig.get("appKey")).toString());
    config.setLocale(Objects.requireNonNull(rawConfig.get("locale")).toString());
    config.setDeviceId(Objects.requireNonNull(rawConfig.get("deviceId")).toString());
    config.setPushAppId(Objects.requireNonNull(rawConfig.get("pushAppId")).toString());
    config.setThemeMode(Objects.requireNonNull(rawConfig.get("themeMode")).toString());
    config.setEnvironment(Objects.requireNonNull(rawConfig.get("environment")).toString());
    config.setEnvironmentUrl(Objects.requireNonNull(rawConfig.get("environmentUrl")).toString());
    config.setDisableAttachment((Boolean) Objects.requireNonNull(rawConfig.get("disableAttachment")));

    // getIdentifier returns 0 when the app has no drawable named notification_icon, and in that
    // case the SDK default is left alone; otherwise the same resource serves as both small and
    // large icon.
    int resId = applicationContext.getResources().getIdentifier("notification_icon", "drawable", applicationContext.getPackageName());
    if (resId != 0) {
      NotificationIcon notificationIcon = new NotificationIcon();
      notificationIcon.setSmallIcon(resId);
      notificationIcon.setLargeIcon(resId);
      SprConfig.getInstance().getPushManager().setNotificationIcon(notificationIcon);
    }


    // Each optional section is applied only when it is present and non-empty, so an empty map from
    // Dart counts the same as an absent one.
    Map<String, Object> user = (Map<String, Object>) rawConfig.get("user");
    if (user != null && !user.isEmpty()) {
      config.setUser(buildUser(user));
    }

    Map<String, Object> customUser = (Map<String, Object>) rawConfig.get("customUser");
    if (customUser != null && !customUser.isEmpty()) {
      config.setCustomUser(customUser);
    }

    Map<String, Object> userContext = (Map<String, Object>) rawConfig.get("userContext");
    if (userContext != null && !userContext.isEmpty()) {
      config.setUserContext(toBundle(userContext));
    }

    Map<String, Object> clientContext = (Map<String, Object>) rawConfig.get("clientContext");
    if (clientContext != null && !clientContext.isEmpty()) {
      config.setClientContext(toBundle(clientContext));
    }

    Map<String, Object> loggerConfigMap = (Map<String, Object>) rawConfig.get("loggerConfig");
    if (loggerConfigMap != null && !loggerConfigMap.isEmpty()) {
      // The logger config may install a transport that sends log lines back to Dart, so logging
      // can flow over the channel once takeOff has run.
      config.setLoggerConfig(buildLoggerConfig(loggerConfigMap));
    }

    return config;
  }

  /**
   * Missing keys leave the matching User field null; a value of a non-string type causes a
   * ClassCastException.
   */
  public final User buildUser(Map<String, Object> map) {
    User user = new User();
    user.setId((String) map.get("id"));
    user.setFirstName((String) map.get("firstName"));
    user.setLastName((String) map.get("lastName"));
    user.setPhoneNumber((String) map.get("phoneNumber"));
    user.setEmail((String) map.get("email"));
    user.setProfileImageUrl((String) map.get("profileImageUrl"));
    user.setHash((String) map.get("hash"));
    return user;
  }

  public final LoggerConfig buildLoggerConfig(Map<String, Object> map) {
    LoggerConfig config = new LoggerConfig();
    Object levelObject = map.get("level");
    // level must be present and arrive as an Integer, which is how the channel delivers small Dart
    // ints, before it is mapped to a LogLevel.
    config.setLevel(LoggerConfig.LogLevel.fromValue((Integer) Objects.requireNonNull(levelObject)));
    Object enableLogsObject = map.get("enableLogs");
    config.setEnableLogs((Boolean) Objects.requireNonNull(enableLogsObject));
    Object customTransportObject = map.get("hasCustomTransport");
    // hasCustomTransport is required even when false. When true, log output is forwarded to Dart
    // as "loggerWrite" messages instead of using only the SDK's own sink.
    if ((Boolean) Objects.requireNonNull(customTransportObject)) {
      config.setCustomTransport(this::sendLoggerLog);
    }
    return config;
  }

  public final HashMap<String, Object> toUnreadStatusMap(UnreadStatus status) {
    HashMap<String, Object> map = new HashMap<>();
    // success and the count are always present; the "error" key appears only when the status
    // carries an error, and only its message is sent.
    map.put("success", status.isSuccess());
    map.put("unreadMessagesCount", status.getUnreadMessagesCount());
    if (status.getError() != null) {
      map.put("error", status.getError().getMessage());
    }
    return map;
  }

  public final ConversationDetails buildDetails(Map<String, Object> rawDetails) {
    ConversationDetails details = new ConversationDetails();
    details.setTitle(Objects.requireNonNull(rawDetails.get("title")).toString());
    details.setDescription(Objects.requireNonNull(rawDetails.get("description")).toString());
    // The channel delivers a Dart int as Integer or Long depending on its size, so the value is
    // read through Number. For example, 1700000000000 arrives as a Long, while 42 arrives as an
    // Integer, and both convert with longValue.
    details.setUpdatedAt(((Number) Objects.requireNonNull(rawDetails.get("updatedAt"))).longValue());
    // valueOf needs the exact enum constant name, case included; any other string throws
    // IllegalArgumentException and leads to an error reply.
    details.setStatus(ConversationDetails.ConversationStatus.valueOf(Objects.requireNonNull(rawDetails.get("status")).toString()));
    return details;
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Clearing the handler stops incoming calls, but callbacks already registered with SprConfig
    // can still post through the same channel object.
    methodChannel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    this.activity = binding.getActivity();
  }

  /**
   * The activity reference is dropped while it is being recreated, and
   * onReattachedToActivityForConfigChanges restores the new one.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {
    this.activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    this.activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    this.activity = null;
  }
}
