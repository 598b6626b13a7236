/*
 * Builds, shows, schedules and cancels Android notifications for a Unity-hosted app, and acts as
 * the broadcast receiver that alarms fire into. The static scheduling methods put title, text and
 * extras into an intent for this receiver, set an alarm for it, and record the alarm id in shared
 * preferences so that clearNotifications can cancel it later. When the alarm fires, onReceive
 * turns the extras into a JSON payload, queues a local event for Unity, caches the message and
 * calls createNotification. createNotification then builds an individual notification and, once
 * enough messages are cached, an inbox-style summary. On Android O and later, channels are
 * registered once Unity reports ready, and the sound preference is read before any channel or
 * notification uses it.
 */
package com.cydero.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cydero.ActivityManagerFactory;
import com.cydero.sdk.R;
import com.cydero.unity.PendingEventManager;
import com.cydero.unity.StackingNotifications;
import com.cydero.unity.UnitySupport;
import com.cydero.utils.CyderoBitmapUtil;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class CyderoNotificationReceiver extends BroadcastReceiver {
    /**
     * Used as the action of every alarm intent, both when it is scheduled and when it is
     * cancelled, so the PendingIntents built in the two places match.
     */
    private static final String INTENT_ACTION = CyderoNotificationReceiver.class.getCanonicalName();

    private static String TAG = "SP-NotificationReceiver";

    private static final String INTENT_TITLE_KEY = "Title";
    private static final String INTENT_MESSAGE_KEY = "Message";
    private static final String INTENT_LOCAL_NOTIF_KEY = "IsLocalNotif";
    /**
     * Scheduled extras are stored under this prefix so they stay apart from the fixed keys;
     * onReceive strips it again when it builds the JSON payload.
     */
    private static final String INTENT_EXTRA_DATA_PREFIX = "APP_EXTRA:";

    private static final String CYDERO_PREFS_NAME = "CyderoPrefs";
    /**
     * Holds the request codes of pending alarms as one comma-joined string, for example
     * "12345,67890".
     */
    private static final String SCHEDULED_IDS_KEY = "ScheduledIds";
    private static final String ID_SEPARATOR = ",";
    public static final String REMOTE_NOTIFICATION_CHANNEL = "cydero_remote";
    public static final String LOCAL_NOTIFICATION_CHANNEL = "cydero_local";
    private static final String GROUP_LOCAL_NOTIF = "GroupLocalNotif";
    private static final String NOTIF_SOUNDS_KEY = "NotifSoundsEnabled";
    /**
     * Shared by every path that reads the sound setting; once this is true, ensurePrefsLoaded
     * never rereads the preference, so the in-memory value is the one in force.
     */
    private static boolean arePrefsLoaded = false;
    private static boolean isNotificationSoundEnabled = true;

    private static final String HANDLE_NATIVE_NOTIFICATION_RECEIVED = "HandleNativeNotificationReceived";

    private static final String DEFAULT_NOTIFICATIONS_RESOURCE_LOCAL_CHANNEL_NAME = "sp_notification_local_channel_name";
    private static final String DEFAULT_NOTIFICATIONS_RESOURCE_REMOTE_CHANNEL_NAME = "sp_notification_remote_channel_name";
    private static final String DEFAULT_NOTIFICATIONS_SOUND_RESOURCE_NAME = "cydero_notification";
    private static Gson gson;
    private static String notificationsIconResourceName;
    private static String notificationsSoundResourceName;

    /**
     * Order matters: the sound preference is loaded first so that the channels created last get
     * the right sound, and events queued while Unity was not ready are flushed in between.
     */
    public static void setUnityReady() {
        Context context = UnityPlayer.currentActivity;
        ensurePrefsLoaded(context);
        PendingEventManager.sendPendingEvents();
        createNotificationChannels(context);
    }

    private static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CyderoNotificationChannel localNotificationChannel, remoteNotificationChannel;
            // Channel creation is limited to O and later because NotificationChannel does not
            // exist before that API level.
            NotificationManager manager = (NotificationManager)context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            String remoteNotificationChannelName = "Remote notifications";
            String localNotificationChannelName = "Local notifications";
            Resources resources = context.getResources();
            // getIdentifier returns 0 when the app defines no such string, in which case the
            // English fallback names above are kept.
            int remoteChannelResourceId = resources.getIdentifier(DEFAULT_NOTIFICATIONS_RESOURCE_REMOTE_CHANNEL_NAME, "string", context.getPackageName());
            int localChannelResourceId = resources.getIdentifier(DEFAULT_NOTIFICATIONS_RESOURCE_LOCAL_CHANNEL_NAME, "string", context.getPackageName());
            if (remoteChannelResourceId != 0)
                remoteNotificationChannelName = resources.getString(remoteChannelResourceId);
            if (localChannelResourceId != 0)
                localNotificationChannelName = resources.getString(localChannelResourceId);

            localNotificationChannel = new CyderoNotificationChannel(LOCAL_NOTIFICATION_CHANNEL, localNotificationChannelName);
            remoteNotificationChannel = new CyderoNotificationChannel(REMOTE_NOTIFICATION_CHANNEL, remoteNotificationChannelName);
            createNotificationChannel(context, localNotificationChannel, manager);
            createNotificationChannel(context, remoteNotificationChannel, manager);
            // After the two built-in channels, any extra channels the app declares in its raw
            // notification_channels resource are registered the same way.
            configureNotificationChannels(context, manager);
        }
    }

    public static void setNotificationSoundEnabled(boolean enabled) {
        isNotificationSoundEnabled = enabled;
        // The value is written to disk and also marked as loaded, so a later ensurePrefsLoaded
        // call cannot replace it with an older stored value.
        SharedPreferences settings = UnityPlayer.currentActivity.getSharedPreferences(CYDERO_PREFS_NAME, Context.MODE_PRIVATE);
        settings.edit().putBoolean(NOTIF_SOUNDS_KEY, enabled).apply();
        arePrefsLoaded = true;
    }

    public static void scheduleNotificationWithExtras(String title, String text, int secondsToWait, boolean isLocalNotif, String[] extraKeys, String[] extraValues) {
        // Falls back to the non-Unity activity tracker; if neither yields an activity, nothing is
        // scheduled and no id is recorded.
        Activity currentActivity = UnitySupport.isUnity() ? UnityPlayer.currentActivity : ActivityManagerFactory.getCurrentActivity();
            if (currentActivity != null) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.SECOND, secondsToWait);

                AlarmManager alarmManager = (AlarmManager)currentActivity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                // The current time in milliseconds, cut to 32 bits, serves both as the alarm's
                // PendingIntent request code and as the id saved for cancelling.
                int id = (int)System.currentTimeMillis();

                String sId = String.valueOf(id);

                Intent intent = new Intent(currentActivity, CyderoNotificationReceiver.class);
                intent.putExtra(INTENT_TITLE_KEY, title);
                intent.putExtra(INTENT_MESSAGE_KEY, text);
                intent.putExtra(INTENT_LOCAL_NOTIF_KEY, isLocalNotif);

                // Extras are copied only when both arrays are present and of equal length, and
                // pairs with a null key or value are skipped; otherwise the alarm carries just
                // title, message and the local flag.
                if (extraKeys != null && extraKeys.length > 0 && extraValues != null && extraValues.length == extraKeys.length) {

                    int length = extraKeys.length;
                    for (int i = 0; i < length; i++) {

                        if (extraKeys[i] != null && extraValues[i] != null) {

                            intent.putExtra(INTENT_EXTRA_DATA_PREFIX + extraKeys[i], extraValues[i]);
                        }
                    }
                }

                intent.setAction(INTENT_ACTION);

                // FLAG_UPDATE_CURRENT means a PendingIntent with the same request code and an
                // equal intent has its extras replaced rather than a second one being made.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // RTC_WAKEUP on wall-clock time, so the alarm can wake the device to deliver the
                // broadcast to onReceive.
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

                SharedPreferences settings = currentActivity.getSharedPreferences(CYDERO_PREFS_NAME, Context.MODE_PRIVATE);

                String scheduledIds = settings.getString(SCHEDULED_IDS_KEY, "");

                // Builds the comma-joined list: an empty store becomes "12345", and a later id
                // gives "12345,67890".
                if ("".equals(scheduledIds)) {
                    scheduledIds = sId;
                } else {
                    scheduledIds = scheduledIds + ID_SEPARATOR + sId;
                }

                SharedPreferences.Editor editor = settings.edit();
                editor.putString(SCHEDULED_IDS_KEY, scheduledIds);
                editor.apply();
            }

    }

    /**
     * Same as the extras variant with no extras, so only title, message and the local flag reach
     * onReceive.
     */
    public static void scheduleNotification(String title, String text, int secondsToWait, boolean isLocalNotif) {
        scheduleNotificationWithExtras(title, text, secondsToWait, isLocalNotif, null, null);
    }

    public static void clearNotifications() {

        Activity context = UnitySupport.isUnity() ? UnityPlayer.currentActivity : ActivityManagerFactory.getCurrentActivity();
        if (context != null) {

            //Remove the local notification
            NotificationManager notificationManager = (NotificationManager)context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes every notification this app is showing, remote ones included, not only those
            // scheduled here.
            notificationManager.cancelAll();

            SharedPreferences settings = context.getSharedPreferences(CYDERO_PREFS_NAME, Context.MODE_PRIVATE);

            //Remove the alarms
            String scheduledIds = settings.getString(SCHEDULED_IDS_KEY, "");
            if (scheduledIds.length() > 0) {

                // The limit of -1 keeps empty entries, so each piece is passed to Integer.parseInt
                // as it stands.
                String[] ids = scheduledIds.split(ID_SEPARATOR, -1);
                AlarmManager alarmManager = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // One intent serves every cancel: PendingIntent matching ignores extras, so
                // component, action and request code are enough to find each scheduled alarm.
                Intent intent = new Intent(context, CyderoNotificationReceiver.class);
                intent.setAction(INTENT_ACTION);

                for (String sId : ids) {

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), Integer.parseInt(sId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.cancel(pendingIntent);
                }

                SharedPreferences.Editor editor = settings.edit();
                // The whole id list is dropped once the alarms are cancelled, so a second call
                // finds nothing to cancel.
                editor.remove(SCHEDULED_IDS_KEY);
                editor.apply();
            }
        }
    }

    public static int getNotificationIconResId(Context context) {
        // With no custom name set, the bundled icon is used; a name that does not resolve yields
        // 0, and individualNotification then leaves the small icon unset.
        return TextUtils.isEmpty(notificationsIconResourceName) ? R.drawable.notifications_icon
                : context.getResources().getIdentifier(notificationsIconResourceName, "drawable", context.getPackageName());
    }

    private static final String DEFAULT_NOTIFICATIONS_ICON_RESOURCE_NAME = "notifications_icon";

    public static Uri getNotificationSoundUri(Context context) {
        // the raw resource the game named, or the default sound
        int soundResId = TextUtils.isEmpty(notificationsSoundResourceName) ? R.raw.cydero_notification
                : context.getResources().getIdentifier(notificationsSoundResourceName, "raw", context.getPackageName());
        return soundResId > 0
                ? Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResId)
                : null;
    }
    public static void createNotification(Context context, String title, String text, String message, boolean isLocalNotif, String largeIconUrl, boolean showBigPicture) {

        // local notifications are not shown while the app is in foreground
        if (isLocalNotif && !ActivityManagerFactory.isInForeground() || !isLocalNotif) {

            // check if there are the amount of notifications required to start stacking up
            int stackCount = 4;
            JSONArray cachedNotifications = StackingNotifications.getCachedNotifications(context);
            // A null cache counts as zero, so no summary is attempted.
            int numCachedNotifications = cachedNotifications != null ? cachedNotifications.length() : 0;
            // onReceive caches the current message before calling here, so it counts too; with
            // stackCount 4, a cache holding 4 or more entries turns on the summary notification.
            boolean willAddToGroup = (numCachedNotifications >= stackCount);

            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = individualNotification(context, title, text, message, isLocalNotif, largeIconUrl, showBigPicture);

            Notification notification = builder != null ? builder.build() : null;

            if (notification != null) {
                // Each individual notification gets a time-based id, so earlier ones stay visible
                // rather than being replaced.
                int notificationId = (int)System.currentTimeMillis();
                manager.notify(notificationId, notification);

                // if there are stacking notifications to present...
                if (willAddToGroup) {
                    NotificationCompat.Builder groupedBuilder = collateNotifications(context, title, message, isLocalNotif, cachedNotifications, largeIconUrl, showBigPicture);
                    notification = groupedBuilder != null ? groupedBuilder.build() : null;
                    if (notification != null) {
                        // The summary always uses id 0, so every new summary replaces the previous
                        // one instead of adding another.
                        manager.notify(0, notification);
                    }
                }
            } else {
                Log.w(TAG, "Notification was not created");
            }
        }
    }

    /**
     * Builds the group summary from an individual notification, then, where the API allows, swaps
     * in an inbox style listing every cached message; returns null if a cached entry lacks a
     * "message" string.
     */
    private static NotificationCompat.Builder collateNotifications(Context context, String title, String message, boolean isLocalNotif, JSONArray cachedNotifications, String largeIconUrl, boolean showBigPicture) {

        NotificationCompat.Builder groupedBuilder = null;
        try {
            // get the collation message from resources
            Resources resources = context.getResources();
            // The summary text comes from an app string resource looked up by name, so the text
            // can be localised without code changes.
            String groupMessage = resources.getString(resources.getIdentifier(DEFAULT_NOTIFICATIONS_RESOURCE_STRING, "string", context.getPackageName()));
            // check if there's token to replace
            int totalNotifications = cachedNotifications.length();
            // Every "{quantity}" token in the resource text becomes the cached count; with 5
            // cached entries it becomes "5".
            String notificationsCollatedMessage = groupMessage.replace("{quantity}", String.valueOf(totalNotifications));

            // create an individual notification (as a summary)
            groupedBuilder = individualNotification(context, title, notificationsCollatedMessage, message, isLocalNotif, largeIconUrl, showBigPicture);

            // if applicable...
            // add style
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && groupedBuilder != null) {
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                // add individual messages
                for (int i = 0, len = cachedNotifications.length(); i < len; i++) {
                    JSONObject jsonObj = cachedNotifications.getJSONObject(i);
                    String msg = jsonObj.getString("message");
                    style.addLine(msg);
                }
                style.setBigContentTitle(notificationsCollatedMessage);
                groupedBuilder.setStyle(style);
                // Marking the builder as group summary lets it stand for the individual
                // notifications, which all share the GROUP_LOCAL_NOTIF group.
                groupedBuilder.setGroupSummary(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            groupedBuilder = null;
        }
        return groupedBuilder;
    }
    private static final String DEFAULT_NOTIFICATIONS_RESOURCE_STRING = "notification_you_have_unread_messages";

    private static void ensurePrefsLoaded(Context context) {
        // Reads the stored sound preference at most once per process, defaulting to enabled when
        // nothing has been saved.
        if (!arePrefsLoaded) {

                SharedPreferences settings = context.getSharedPreferences(CYDERO_PREFS_NAME, Context.MODE_PRIVATE);
                isNotificationSoundEnabled = settings.getBoolean(NOTIF_SOUNDS_KEY, true);

            arePrefsLoaded = true;
        }
    }

    /**
     * Builds one notification from a JSON payload string: the payload decides the tap target (deep
     * link or launcher activity) and, on O and later, the channel. Any exception makes it return
     * null, which callers treat as no notification.
     */
    private static NotificationCompat.Builder individualNotification(Context context, String title, String text, String message, boolean isLocalNotification, String largeIconUrl, boolean showBigPicture) {
        NotificationCompat.Builder builder = null;
        // set initial values / attributes
        try {
            Intent startIntent;
            final String PAYLOAD_DEEP_LINK = "uriDeepLink";
            final String PAYLOAD_CHANNEL_ID = "channelId";

            boolean hasDeepLink = false;
            String deepLinkUri = "";

            // A cheap substring test comes first; the payload is parsed only when the key name
            // appears somewhere in it.
            final boolean hasDeepLinkUri = message.contains(PAYLOAD_DEEP_LINK);
            if (hasDeepLinkUri) {
                deepLinkUri = propertyFromPayload(message, PAYLOAD_DEEP_LINK);
                // propertyFromPayload returns an empty string when the key is absent or the
                // payload does not parse, which counts as no deep link.
                hasDeepLink = !deepLinkUri.isEmpty();
            }

            if (hasDeepLink) {
                startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUri));
            } else {
                String packageName = context.getPackageName();
                // Without a deep link, tapping opens the activity the launcher would start, found
                // through the package manager.
                Intent startAppIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                String className = startAppIntent.getComponent().getClassName();
                startIntent = new Intent(context, Class.forName(className));
            }
            startIntent.putExtra("NotificationLaunch", true);
            // The full payload travels with the launch intent, so the opened activity can read the
            // notification's data.
            startIntent.putExtra("payload", message);
            if (isLocalNotification) {
                startIntent.putExtra(INTENT_LOCAL_NOTIF_KEY, true);
            }

            // The time-based request code keeps each notification's PendingIntent separate, so
            // FLAG_UPDATE_CURRENT does not overwrite another notification's payload.
            int requestId = (int)System.currentTimeMillis();
            PendingIntent contentIntent = PendingIntent.getActivity(context, requestId, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder = new NotificationCompat.Builder(context);
            builder.setTicker(title + " " + text)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(contentIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setGroup(GROUP_LOCAL_NOTIF)
                    .setAutoCancel(true);
            // The large icon is tried only when a URL is given and the API level is at least Jelly
            // Bean; a failed fetch just logs and leaves the notification without it.
            if (!TextUtils.isEmpty(largeIconUrl) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bitmap icon = CyderoBitmapUtil.getLargeIconFromUrl(context, largeIconUrl);
                if (icon != null) {
                    builder.setLargeIcon(icon);
                    if (showBigPicture) {
                        // Big-picture style replaces the big-text style set above, so expanding
                        // shows the image instead of the long text.
                        builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(icon));
                    }
                } else {
                    Log.w(TAG, String.format("Large icon download failed for URL: %s", largeIconUrl));
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = null;
                boolean hasChannelId = false;
                // A channel id from the payload is used only if that channel is already
                // registered; otherwise it falls back to the built-in local or remote channel.
                if (message.contains(PAYLOAD_CHANNEL_ID)) {
                    channelId = propertyFromPayload(message, PAYLOAD_CHANNEL_ID);
                    hasChannelId = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channelId) != null;
                    if (!hasChannelId) {
                        Log.w(TAG, String.format("Invalid Notification Channel ID: %s", channelId));
                        channelId = null;
                    }
                }
                if (channelId == null) {
                    channelId = isLocalNotification ? LOCAL_NOTIFICATION_CHANNEL : REMOTE_NOTIFICATION_CHANNEL;
                }
                builder.setChannelId(channelId);
            } else {
                // Before O the sound is set on each notification, since channels do not exist;
                // from O on it is set on the channel in createNotificationChannel.
                Uri notificationSoundUri = getNotificationSoundUri(context);
                try
                {
                    ensurePrefsLoaded(context);

                        if (notificationSoundUri != null && isNotificationSoundEnabled)
                            builder.setSound(notificationSoundUri);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int notificationIconResId = getNotificationIconResId(context);
            if (notificationIconResId != 0) {
                builder.setSmallIcon(notificationIconResId);
            }

        } catch (Exception e) {
            e.printStackTrace();
            builder = null;
        }
        return builder;
    }
    public static void setNotificationsIconResourceName(String value) {
        notificationsIconResourceName = value;
    }

    public static void setNotificationsSoundResourceName(String value) {
        notificationsSoundResourceName = value;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        if(bundle != null && !bundle.isEmpty() && bundle.getString("lp_message") == null){
            // Only alarms scheduled here carry the local flag, so any other intent defaults to
            // remote.
            boolean isLocalNotif = intent.getExtras().getBoolean(INTENT_LOCAL_NOTIF_KEY, false);
            JSONObject notificationJson = new JSONObject();

            //populate the JSON with data from the intent if it was a local notification event
            if(isLocalNotif)
            {
                // Every extra is copied into the JSON, with the prefix removed: "APP_EXTRA:foo"
                // becomes "foo", while Title, Message and IsLocalNotif keep their names.
                Set<String> keys = bundle.keySet();
                for(String key : keys){
                    try
                    {
                        notificationJson.put(key.replace(INTENT_EXTRA_DATA_PREFIX, ""), CyderoNotificationUtil.wrap(bundle.get(key)));
                    }
                    catch(JSONException e)
                    {
                        Log.e(TAG, "Error packaging JSON from gcm message:" + e.getMessage());
                    }
                }

                try
                {
                    notificationJson.put("notification_type", "local");
                }
                catch(JSONException e)
                {
                    Log.e(TAG, "Error adding notification_type to JSON payload:" + e.getMessage());
                }

                // The event is queued rather than sent, so it still reaches Unity if Unity is not
                // ready yet; setUnityReady flushes the queue.
                PendingEventManager.addEventsForUnity(HANDLE_NATIVE_NOTIFICATION_RECEIVED, notificationJson.toString());
            }

            String title = bundle.getString(INTENT_TITLE_KEY);
            String text = bundle.getString(INTENT_MESSAGE_KEY);
            // A local notification carries these as extras, under the extras' prefix.
            String largeIconUrl = bundle.getString("LargeIconUrl", bundle.getString(INTENT_EXTRA_DATA_PREFIX + "LargeIconUrl"));
            String bigPicture = bundle.getString("BigPicture", bundle.getString(INTENT_EXTRA_DATA_PREFIX + "BigPicture"));
            // Only the exact string "true" turns on the big picture; any other value or a missing
            // one leaves it off.
            boolean showBigPicture = bigPicture != null && bigPicture.equals("true");

            JSONObject message = new JSONObject();
            try
            {
                message.put("Title", title);
                message.put("Text", text);
                // The JSON built here becomes the payload handed to createNotification and the
                // launch intent, adding a Message object with Title and Text.
                notificationJson.put("Message", message);
                notificationJson.put("SPLaunchedFromNotification", true);
            }
            catch(JSONException e)
            {
                Log.e(TAG, "Failed creating local notification JSON payload:" + e.getMessage());
            }

            String payload = notificationJson.toString();
            // A notification is shown and cached only when title and text are both non-empty,
            // though the local event above has already been queued either way.
            if (title != null && !title.isEmpty() && text != null && !text.isEmpty()) {
                Log.d(TAG, "Handling custom push intent. " + title + " | " + text);
                // Caching comes before createNotification, so the stack count it reads includes
                // this message.
                StackingNotifications.cacheNotification(context, title, text);
                createNotification(context, title, text, payload, isLocalNotif, largeIconUrl, showBigPicture);
            }
        }

    }

    /**
     * Returns the named property as a string, or "" when the payload is not a JSON object or the
     * property is missing, since get throws for absent keys and that exception is caught.
     */
    private static String propertyFromPayload(String payload, String propertyName) {
        String result = "";
        try {
            JSONObject object = new JSONObject(payload);
            if (object.get(propertyName) != null) {
                result = object.getString(propertyName);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Payload null or not valid json object");
        }
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void configureNotificationChannels(Context context, NotificationManager manager) {
        if (context != null) {
            List<CyderoNotificationChannel> notificationChannelList = null;
            try {
                String path = getChannelsResource(context);
                // The raw resource text is parsed as a JSON array of channel objects; a read or
                // parse failure is logged and no extra channels are created.
                notificationChannelList = getGson().fromJson(path, new TypeToken<List<CyderoNotificationChannel>>() {}.getType());
            } catch (Exception e) {
                Log.e(TAG, "Error parsing the Notification Channels", e);
            }
            if (notificationChannelList != null) {
                // Null entries in the parsed list are skipped; each remaining one goes through the
                // same checks as the built-in channels.
                for (CyderoNotificationChannel notificationChannel : notificationChannelList) {
                    if (notificationChannel != null) {
                        createNotificationChannel(context, notificationChannel, manager);
                    }
                }
            }
        }
    }

    private static String getChannelsResource(Context context) {
        InputStream inputStream = null;
        Scanner scanner = null;
        int resId = 0;
        try {
            // Looks up a raw resource named notification_channels; if the app has none, the id is
            // 0 and the method returns "".
            resId = context.getResources().getIdentifier("notification_channels", "raw", context.getPackageName());
            if (resId > 0) {
                inputStream = context.getResources().openRawResource(resId);
                // The "\A" delimiter matches only at the very start of input, so the first token
                // is the whole stream read as one string.
                scanner = new Scanner(inputStream).useDelimiter("\\A");
                return scanner.hasNext() ? scanner.next() : "";
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading the Notification Channels file", e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (scanner != null) {
                    scanner.close();
                }
            } catch (Throwable e) {
                // ignore
            }
        }
        return "";
    }

    /**
     * Creates a Notification Channel from the given entity.
     *
     * @param applicationContext Application Context
     * @param cyderoNotificationChannel Notification Channel entity
     * @param notificationManager the notification manager used to register the channel
     * @return the id of the created channel, or null if it could not be created
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String createNotificationChannel(Context applicationContext, CyderoNotificationChannel cyderoNotificationChannel, NotificationManager notificationManager) {
        String resultChannelId = null;
        // A null context or channel returns null at once, before any logging.
        if (applicationContext == null || cyderoNotificationChannel == null) {
            return null;
        }
        try {
            if (notificationManager == null) {
                Log.w(TAG, "Notification manager is null");
            } else {
                // Id and name are required; when either is missing, a warning is logged and null
                // is returned without registering anything.
                if (TextUtils.isEmpty(cyderoNotificationChannel.getId()) || TextUtils.isEmpty(cyderoNotificationChannel.getName())) {
                    Log.w(TAG, "Invalid Notification Channel. Name and Id are mandatory to create a Notification Channel.");
                } else {
                    NotificationChannel notificationChannel = new NotificationChannel(cyderoNotificationChannel.getId(), cyderoNotificationChannel.getName(), cyderoNotificationChannel.getImportance());
                    if (!TextUtils.isEmpty(cyderoNotificationChannel.getDescription())) {
                        notificationChannel.setDescription(cyderoNotificationChannel.getDescription());
                    }
                    if (cyderoNotificationChannel.isEnableLights()) {
                        notificationChannel.enableLights(true);
                        // The light colour is applied only when lights are enabled, and a
                        // vibration pattern only when it is non-empty.
                        notificationChannel.setLightColor(cyderoNotificationChannel.getLightColor());
                    }
                    if (cyderoNotificationChannel.isEnableVibration()) {
                        notificationChannel.enableVibration(true);
                        if (cyderoNotificationChannel.getVibrationPattern() != null && cyderoNotificationChannel.getVibrationPattern().length != 0) {
                            notificationChannel.setVibrationPattern(cyderoNotificationChannel.getVibrationPattern());
                        }
                    }
                    if (!TextUtils.isEmpty(cyderoNotificationChannel.getGroupId())) {
                        // The group is created with the channel's own name as its display name,
                        // and the channel is then placed in it.
                        NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(cyderoNotificationChannel.getGroupId(), cyderoNotificationChannel.getName());
                        notificationManager.createNotificationChannelGroup(notificationChannelGroup);
                        notificationChannel.setGroup(cyderoNotificationChannel.getGroupId());
                    }
                    notificationChannel.setLockscreenVisibility(cyderoNotificationChannel.getLockscreenVisibility());
                    notificationChannel.setBypassDnd(cyderoNotificationChannel.isBypassDnd());
                    notificationChannel.setShowBadge(cyderoNotificationChannel.isShowBadge());

                    // The sound preference has to be loaded before it is read, since this can run
                    // before setUnityReady has loaded it.
                    ensurePrefsLoaded(applicationContext);

                    Uri notificationSound = getNotificationSoundUri(applicationContext);
                    // The channel gets the custom sound only when sounds are enabled and a sound
                    // resource resolves; otherwise the channel keeps its default sound.
                    if (isNotificationSoundEnabled && notificationSound != null) {
                        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                        notificationChannel.setSound(notificationSound, audioAttributes);
                    }

                    notificationManager.createNotificationChannel(notificationChannel);

                    resultChannelId = cyderoNotificationChannel.getId();
                }
            }
        } catch (Throwable e) {
            // Any Throwable, not just exceptions, is caught here, so a bad channel definition
            // cannot stop the others in configureNotificationChannels.
            Log.w(TAG, "Failed to create notification channel.");
            resultChannelId = null;
        }
        return resultChannelId;
    }

    private static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
        // Uses containsKey rather than a null check, so a key mapped to null returns null, not the
        // default.
        return map != null && map.containsKey(key) ? map.get(key) : defaultValue;
    }

    private static Gson getGson() {
        // Created on first use and then kept in a static field for every later parse.
        if (gson == null) {
            gson = new GsonBuilder().create();
        }
        return gson;
    }
}
