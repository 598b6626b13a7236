package com.cydero;

import android.app.Activity;

import com.cydero.unity.UnityActivityManager;

/**
 * Hands out the activity manager of the running game, so the receiver and the push service agree
 * on what "in front" means.
 */
public class ActivityManagerFactory {
    public static Activity getCurrentActivity() {
        return UnityActivityManager.getInstance().getCurrentActivity();
    }

    public static boolean isInForeground() {
        return UnityActivityManager.getInstance().isInForeground();
    }
}
