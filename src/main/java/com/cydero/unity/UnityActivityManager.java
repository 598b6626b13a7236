/*
 * Reads the game's activity from UnityPlayer.currentActivity and decides "in front" from the
 * process list of that activity's ActivityManager.
 */
package com.cydero.unity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * The game's activity, and whether the game is in the foreground as Android reports this app's
 * process.
 */
public class UnityActivityManager {
    private static final UnityActivityManager instance = new UnityActivityManager();

    public static UnityActivityManager getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    public boolean isInForeground() {
        Activity activity = getCurrentActivity();
        // Before Unity sets its activity there is nothing to ask, so the game counts as in the
        // background.
        if (activity == null) {
            return false;
        }
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The first process matching this pid or the package name decides; a null list or
                // no match gives false.
                if (process.pid == Process.myPid() || activity.getPackageName().equals(process.processName)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
