package com.cydero.notifications;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cydero.unity.PendingEventManager;
import com.cydero.unity.StackingNotifications;
import com.cydero.unity.UnityActivityManager;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives FCM tokens and messages, queues them for Unity through PendingEventManager, and posts a
 * local notification while the game is not in the foreground.
 */
public class CyderoFirebaseMessagingService extends FirebaseMessagingService {
    private static final String APP_NAME_RESOURCE_STRING = "app_name";
    
    // For FCM
    private static final String TAG = "FCM_Cydero_Push";

    private static final String HANDLE_NATIVE_NOTIFICATION_RECEIVED = "HandleNativeNotificationReceived";
    private static final String HANDLE_NATIVE_TOKEN_RECEIVED = "HandleNativePushTokenReceived";
    /**
     * Latest token from onNewToken; null until the first one arrives in this process.
     */
    private static String pushToken;
    /**
     * Nothing in this class sets this to false, so the non-Helpshift branch depends only on
     * foreground state.
     */
    private static boolean isNotificationEnabled = true;

    public static String getPushToken(){ return pushToken; }

    /**
     * Flushes the events this service queued for Unity, such as tokens and message payloads.
     */
    public static void setUnityReady(){
        PendingEventManager.sendPendingEvents();
    }
    
    @Override
    public void onNewToken(String token) {
    	super.onNewToken(token);
        Log.d("NEW_TOKEN",token);
        pushToken = token;
        // Queued rather than delivered directly; setUnityReady flushes the queue.
        PendingEventManager.addEventsForUnity(HANDLE_NATIVE_TOKEN_RECEIVED, token);
    }
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // There are two types of messages data messages and notification messages. Data messages are handled
        // here in onMessageReceived whether the app is in the foreground or background. Data messages are the type
        // traditionally used with GCM. Notification messages are only received here in onMessageReceived when the app
        // is in the foreground. When the app is in the background an automatically generated notification is displayed.
        // When the user taps on the notification they are returned to the app. Messages containing both notification
        // and data payloads are treated as notification messages. The Firebase console always sends notification
        // messages.
        Map<String, String> messageData = remoteMessage.getData();

        String mMessage = "Message Notification Body: ";
        if (remoteMessage.getNotification() != null) {
            mMessage += remoteMessage.getNotification().getBody();
            Log.d(TAG, mMessage);
        }

        // A message with only a notification payload stops after logging and is not forwarded to
        // Unity.
        if ((messageData != null) && (!messageData.isEmpty())) {
            // Put the message into the unity assistant wrapper for unity processing later on
            JSONObject payload = jsonFromMap(messageData);
            Log.d(TAG, "Message data payload: " + messageData);

            // lp_version is present on the data payload of LP notifications, which are not supported in this version
            if (messageData.containsKey("lp_version"))
            {
                Log.d(TAG,"Arrived push from LP but it is not supported in this version");
            }
            try {
                // These flags go into the JSON sent to Unity and attached to the notification;
                // messageData itself is not changed.
                payload.put("notification_type", "remote");
                payload.put("SPLaunchedFromNotification", true);
            } catch (JSONException e) {
                Log.e(TAG, "Error adding notification_type and SPLaunchedFromNotification to JSON payload:" + e.getMessage());
            }
            String jsonResult = payload.toString();
            // Unity receives every data payload, whether or not a notification is posted below.
            PendingEventManager.addEventsForUnity(HANDLE_NATIVE_NOTIFICATION_RECEIVED, jsonResult);

            // From FCM, Helpshift notification arrive as a data message
            if (messageData.containsKey("origin") && "helpshift".equals(messageData.get("origin"))) {
                // It is a Helpshift notification - handle it here
                Log.e(TAG,"Helshift push - not managed here");
                // Helpshift messages are posted even in the foreground, with fixed text, no big
                // picture, and a title that is null if app_name is absent.
                String title = messageData.get("app_name");

                String text = "New message from Support";
                // Creates and sends a Helpshift notification
                CyderoNotificationReceiver.createNotification(this.getApplication(),
                        title,
                        text,
                        jsonResult,
                        false,
                        messageData.get("LargeIconUrl"),
                        false);                
            } else if ((isNotificationEnabled) && (!UnityActivityManager.getInstance().isInForeground())) {
                String payloadJsonString = null;

                String title = null;
                String text = null;
                boolean isBigPicture = false;
                // "Message" wins over "message" when both keys exist.
                if (messageData.containsKey("Message")) {
                    payloadJsonString = messageData.get("Message");
                } else if (messageData.containsKey("message")) {
                    payloadJsonString = messageData.get("message");
                }
                Context context = this.getApplication();
                // Without an embedded JSON message, title and text come from top-level keys and
                // may be null.
                if (payloadJsonString == null) {
                    title = messageData.get("title");
                    text = messageData.get("body");
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(payloadJsonString);
                        // A field counts as set only if present, not JSON null, not the string
                        // "null" and not empty; Android-specific fields win over generic ones.
                        if (jsonObject.has("AndroidTitle") && !jsonObject.isNull("AndroidTitle") && !"null".equals(jsonObject.getString("AndroidTitle")) && !jsonObject.getString("AndroidTitle").isEmpty()) {
                            title = jsonObject.getString("AndroidTitle");
                        } else if (jsonObject.has("Title") && !jsonObject.isNull("Title") && !"null".equals(jsonObject.getString("Title")) && !jsonObject.getString("Title").isEmpty()) {
                            title = jsonObject.getString("Title");
                        } else {
                            // Falls back to the application label when neither title field is
                            // usable; a label without a resource id leaves it to the fallback below.
                            int strId = context.getApplicationInfo().labelRes;
                            if (strId != 0) {
                                title = context.getString(strId);
                            }
                        }

                        if (jsonObject.has("AndroidText") && !jsonObject.isNull("AndroidText") && !"null".equals(jsonObject.getString("AndroidText")) && !jsonObject.getString("AndroidText").isEmpty()) {
                            text = jsonObject.getString("AndroidText");
                        } else if (jsonObject.has("Text") && !jsonObject.isNull("Text") && !"null".equals(jsonObject.getString("Text")) && !jsonObject.getString("Text").isEmpty()) {
                            text = jsonObject.getString("Text");
                        }
                    } catch (JSONException e) {
                        // After a parse failure title and text stay null: title falls back to the
                        // app name below, and a null text means no notification.
                        Log.w(TAG, "Unable to parse Message element of received GCM message - ignoring");
                    }
                }
                if (title == null) {
                    // If all else fails, default to the application name
                    // Place the title of the notification as the name of the app
                    Resources resources = context.getResources();
                    int resourceId = resources.getIdentifier(APP_NAME_RESOURCE_STRING, "string", context.getPackageName());

                    if (resourceId != 0) {
                        title = resources.getString(resourceId);
                    } else {
                        // An empty title is allowed; the notification is still posted if text is
                        // present.
                        title = "";
                    }
                }
                // A missing text, or the string "null" in either field, posts nothing, though
                // Unity has already been sent the payload.
                if (title != null && text != null && !title.equals("null") && !text.equals("null")) {
                    Log.d(TAG, "Creating notification from game-specific GCM message");

                    // Only the exact string "true" enables the big-picture style.
                    isBigPicture = messageData.get("BigPicture") != null && messageData.get("BigPicture").equals("true");
                    StackingNotifications.cacheNotification(context, title, text);

                    CyderoNotificationReceiver.createNotification(context,
                            title,
                            text,
                            jsonResult,
                            false,
                            messageData.get("LargeIconUrl"),
                            isBigPicture);
                }

            }
        }
    }

    /**
     * Builds a flat JSON object from the data map; a key that cannot be added is logged and
     * skipped while the rest are kept.
     */
    private JSONObject jsonFromMap(Map<String, String> map) {
        JSONObject result = new JSONObject();
        Set<String> keys = map.keySet();
        for (String key : keys) {
            try {
                result.put(key, CyderoNotificationUtil.wrap(map.get(key)));
            } catch (JSONException e) {
                Log.e(TAG, "Error packaging JSON from gcm message:" + e.getMessage());
            }
        }
        return result;
    }
}
