package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer, the engine that hosts this plugin; no registry serves it.
 * Only the members the plugin calls. Each message is printed, as Unity's log would show it, and
 * kept in {@link #sentMessages} as {gameObject, methodName, message}.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static final List<String[]> sentMessages = new ArrayList<>();

    public static synchronized void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
        sentMessages.add(new String[] {gameObject, methodName, message});
    }
}
