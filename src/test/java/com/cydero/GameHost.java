/*
 * Sets up the test world that every test and the example rely on. start() resets Unity's event
 * state and installs a Robolectric activity as UnityPlayer.currentActivity, and every other method
 * reads that activity, so start() must run first. setInForeground feeds the process list that
 * UnityActivityManager reads, and fireNextAlarm drives the receiver. shown and unityMessages
 * report what reached the device and Unity.
 */
package com.cydero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;

import com.cydero.notifications.CyderoNotificationReceiver;
import com.cydero.unity.PendingEventManager;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Plays the Unity game's part under Robolectric: its activity, registered as the app's launcher
 * as the game's manifest does, and whether the game is in front.
 */
public class GameHost {
    public static Activity start() throws Exception {
        // Unity starts anew: nothing held, nothing received, not ready.
        PendingEventManager.sendPendingEvents();
        UnityPlayer.sentMessages.clear();
        Field ready = PendingEventManager.class.getDeclaredField("isUnityReady");
        ready.setAccessible(true);
        ready.setBoolean(null, false);

        Activity activity = Robolectric.setupActivity(Activity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(activity.getComponentName());
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(activity.getComponentName(), launcher);
        UnityPlayer.currentActivity = activity;
        // Each start thus has sound on and no icon or sound name set.
        CyderoNotificationReceiver.setNotificationSoundEnabled(true);
        CyderoNotificationReceiver.setNotificationsIconResourceName(null);
        CyderoNotificationReceiver.setNotificationsSoundResourceName(null);
        return activity;
    }

    public static void setInForeground(boolean inForeground) {
        Activity activity = UnityPlayer.currentActivity;
        RunningAppProcessInfo process = new RunningAppProcessInfo(activity.getPackageName(), Process.myPid(), null);
        // Foreground maps to IMPORTANCE_FOREGROUND and background to IMPORTANCE_CACHED. The single
        // entry carries this pid and package name, so UnityActivityManager matches it.
        process.importance = inForeground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    /** Fires the next scheduled alarm as AlarmManager would. */
    public static void fireNextAlarm() throws Exception {
        AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        // An alarm must be scheduled. getNextScheduledAlarm removes it from the list, so
        // successive calls fire successive alarms, and idling the main looper then runs the
        // broadcast the intent sent.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notifications the device shows. */
    public static List<Notification> shown() {
        return shadowOf((NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The messages Unity has received, as "method: message". */
    public static List<String> unityMessages() {
        return UnityPlayer.sentMessages.stream().map(m -> m[1] + ": " + m[2]).collect(java.util.stream.Collectors.toList());
    }
}
