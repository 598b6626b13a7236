/*
 * Drives CyderoNotificationReceiver through its static API under Robolectric. Scheduling sets an
 * AlarmManager alarm, GameHost.fireNextAlarm delivers it to the receiver, and the tests then
 * inspect what Unity was sent, what the NotificationManager shows and what the receiver keeps in
 * its preferences. setUp gives every test a fresh GameHost, so Unity is not ready and no sound or
 * icon setting carries over. Tests that need a posted notification first call
 * GameHost.setInForeground(false); without that call the game counts as in front, and a fired
 * local notification is only sent to Unity.
 */
package com.cydero.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.cydero.GameHost;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationJobsTest {
    private Activity activity;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        activity = GameHost.start();
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** What the next alarm posts, on its own. */
    private List<Notification> fire() throws Exception {
        // Cancelling first makes the returned list hold only what this alarm posted. The cache
        // behind stacked summaries lives in preferences and is left untouched.
        manager.cancelAll();
        GameHost.fireNextAlarm();
        return GameHost.shown();
    }

    private String rawUri(String name) {
        // An android.resource URI built from the raw resource's id, the form a channel's sound is
        // compared in.
        return "android.resource://com.cydero.sdk/" + activity.getResources().getIdentifier(name, "raw", "com.cydero.sdk");
    }

    private SharedPreferences prefs() {
        // The preferences file where the receiver keeps scheduled request codes and the sound
        // switch.
        return activity.getSharedPreferences("CyderoPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void unityReadySendsHeldEventsInOrderAndRegistersTheChannels() throws Exception {
        CyderoNotificationReceiver.scheduleNotification("First", "one", 1, true);
        fire();
        CyderoNotificationReceiver.scheduleNotification("Second", "two", 1, true);
        fire();
        // Both alarms fired before Unity was ready, so their events are held rather than sent.
        assertTrue(UnityPlayer.sentMessages.isEmpty());

        CyderoNotificationReceiver.setUnityReady();
        // setUnityReady delivers the held events in firing order. The third entry of each recorded
        // message is the JSON payload, whose Message holds the text.
        assertEquals(2, UnityPlayer.sentMessages.size());
        assertEquals("one", new JSONObject(UnityPlayer.sentMessages.get(0)[2]).getString("Message"));
        assertEquals("two", new JSONObject(UnityPlayer.sentMessages.get(1)[2]).getString("Message"));

        NotificationChannel local = manager.getNotificationChannel(CyderoNotificationReceiver.LOCAL_NOTIFICATION_CHANNEL);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, local.getImportance());
        assertEquals(rawUri("cydero_notification"), String.valueOf(local.getSound()));
        assertEquals("Remote notifications", manager.getNotificationChannel(CyderoNotificationReceiver.REMOTE_NOTIFICATION_CHANNEL).getName());
        // A channel from the game's channel list; its importance and badge match the defaults
        // CyderoNotificationChannel starts with.
        NotificationChannel game = manager.getNotificationChannel("game_news");
        assertEquals("News", game.getName());
        assertEquals("News from the game", game.getDescription());
        assertEquals("game", game.getGroup());
        assertArrayEquals(new long[] {0, 200}, game.getVibrationPattern());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, game.getImportance());
        assertTrue(game.canShowBadge());
    }

    @Test
    public void scheduleSetsAnAlarmCarryingTitleTextAndExtras() {
        // Taken before scheduling, so the trigger must fall between this and 60 seconds after the
        // call returns.
        long earliest = System.currentTimeMillis() + 60000;
        // Keys and values are parallel arrays; a null value drops that key, as the missing skipped
        // extra shows.
        CyderoNotificationReceiver.scheduleNotificationWithExtras("Reward", "Come back", 60, true, new String[] {"level", "skipped"}, new String[] {"7", null});

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= earliest && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Reward", intent.getStringExtra("Title"));
        assertEquals("Come back", intent.getStringExtra("Message"));
        assertTrue(intent.getBooleanExtra("IsLocalNotif", false));
        // Extras travel on the intent under the APP_EXTRA: prefix.
        assertEquals("7", intent.getStringExtra("APP_EXTRA:level"));
        assertFalse(intent.hasExtra("APP_EXTRA:skipped"));
        // With one alarm set, the kept list is just that alarm's request code as a string.
        assertEquals(String.valueOf(shadowOf(alarm.operation).getRequestCode()), prefs().getString("ScheduledIds", ""));
    }

    @Test
    public void firedAlarmReachesUnityAndPostsOnTheRegisteredChannelOpeningTheGame() throws Exception {
        GameHost.setInForeground(false);
        CyderoNotificationReceiver.setUnityReady();
        // The channelId extra picks game_news, which setUnityReady registered just before.
        CyderoNotificationReceiver.scheduleNotificationWithExtras("Reward", "Come back", 60, true, new String[] {"level", "channelId"}, new String[] {"7", "game_news"});
        Notification notification = fire().get(0);

        // Unity is ready, so the event arrives at once, with the extras merged into its payload
        // beside notification_type.
        JSONObject toUnity = new JSONObject(UnityPlayer.sentMessages.get(0)[2]);
        assertEquals("local", toUnity.getString("notification_type"));
        assertEquals("7", toUnity.getString("level"));
        assertEquals("Reward", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("game_news", notification.getChannelId());
        // Tapping opens the game's activity and carries the same payload, with Message as an
        // object holding the text.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(activity.getComponentName(), opened.getComponent());
        JSONObject payload = new JSONObject(opened.getStringExtra("payload"));
        assertEquals("7", payload.getString("level"));
        assertEquals("Come back", payload.getJSONObject("Message").getString("Text"));
    }

    @Test
    public void localNotificationInFrontIsNotPostedAndDeepLinkAndUnknownChannelRules() throws Exception {
        CyderoNotificationReceiver.setUnityReady();
        CyderoNotificationReceiver.scheduleNotification("Reward", "Come back", 60, true);
        // There is no setInForeground call here, so the game is in front: nothing is shown, yet
        // Unity still gets the event.
        assertTrue(fire().isEmpty());
        assertEquals(1, UnityPlayer.sentMessages.size());

        GameHost.setInForeground(false);
        CyderoNotificationReceiver.scheduleNotificationWithExtras("Shop", "Open", 60, true, new String[] {"uriDeepLink", "channelId"}, new String[] {"game://shop", "unknown"});
        Notification notification = fire().get(0);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        // A uriDeepLink extra turns the tap into a VIEW intent for that URI, and an unregistered
        // channelId falls back to the local channel.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("game://shop"), opened.getData());
        assertEquals(CyderoNotificationReceiver.LOCAL_NOTIFICATION_CHANNEL, notification.getChannelId());
    }

    @Test
    public void clearRemovesNotificationsAlarmsAndKeptIds() throws Exception {
        GameHost.setInForeground(false);
        CyderoNotificationReceiver.scheduleNotification("Reward", "Come back", 1, true);
        assertEquals(1, fire().size());
        CyderoNotificationReceiver.scheduleNotification("Later", "In a minute", 60, true);
        Thread.sleep(2);
        CyderoNotificationReceiver.scheduleNotification("Later", "In an hour", 3600, true);

        // Clearing removes the one shown notification, both pending alarms and the ScheduledIds
        // key itself.
        CyderoNotificationReceiver.clearNotifications();
        assertTrue(GameHost.shown().isEmpty());
        assertTrue(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertFalse(prefs().contains("ScheduledIds"));
    }

    @Test
    public void soundOffIsKeptAndChannelsMadeAfterwardsLackTheSound() {
        CyderoNotificationReceiver.setNotificationSoundEnabled(false);
        // The switch is written to preferences at once, under NotifSoundsEnabled.
        assertFalse(prefs().getBoolean("NotifSoundsEnabled", true));

        CyderoNotificationReceiver.setUnityReady();
        String sound = rawUri("cydero_notification");
        // String.valueOf lets a channel with no sound compare as the text null instead of failing.
        assertNotEquals(sound, String.valueOf(manager.getNotificationChannel(CyderoNotificationReceiver.LOCAL_NOTIFICATION_CHANNEL).getSound()));
        assertNotEquals(sound, String.valueOf(manager.getNotificationChannel("game_news").getSound()));
    }

    @Test
    public void fourthNotificationBringsASummaryOfEveryCachedMessage() throws Exception {
        GameHost.setInForeground(false);
        // fire cancels before each alarm, so each of the first three shows just its own
        // notification.
        for (int i = 1; i <= 3; i++) {
            CyderoNotificationReceiver.scheduleNotification("Reward", "message " + i, 1, true);
            assertEquals(1, fire().size());
        }
        CyderoNotificationReceiver.scheduleNotification("Reward", "message 4", 1, true);
        fire();

        // The summary is taken from id 0 and counts all four messages even though three were
        // cancelled, since its lines come from the preference cache, oldest first.
        Notification summary = shadowOf(manager).getNotification(0);
        assertEquals("You have 4 unread messages", summary.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("You have 4 unread messages", summary.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertArrayEquals(new CharSequence[] {"message 1", "message 2", "message 3", "message 4"},
                summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    @Test
    public void iconAndSoundSetByNameAreUsed() throws Exception {
        GameHost.setInForeground(false);
        // Names are looked up as resources, the icon as a drawable and the sound as a raw file.
        // Both are set before setUnityReady creates the channels.
        CyderoNotificationReceiver.setNotificationsIconResourceName("square_icon");
        CyderoNotificationReceiver.setNotificationsSoundResourceName("game_sound");
        CyderoNotificationReceiver.setUnityReady();
        assertEquals(rawUri("game_sound"), String.valueOf(manager.getNotificationChannel(CyderoNotificationReceiver.LOCAL_NOTIFICATION_CHANNEL).getSound()));

        CyderoNotificationReceiver.scheduleNotification("Reward", "Come back", 1, true);
        int squareIcon = activity.getResources().getIdentifier("square_icon", "drawable", "com.cydero.sdk");
        assertEquals(squareIcon, fire().get(0).getSmallIcon().getResId());
    }
}
