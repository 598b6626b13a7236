package com.cydero.unity;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds events for Unity until the game says it is ready, then delivers them in order; from then
 * on each event goes to Unity at once. The service's callbacks and Unity's calls come on
 * different threads, so every access is synchronized.
 */
public class PendingEventManager {
    /**
     * The game object that carries HandleNativeNotificationReceived and
     * HandleNativePushTokenReceived.
     */
    public static final String UNITY_GAME_OBJECT = "CyderoNotifications";

    private static final List<String[]> pendingEvents = new ArrayList<>();
    private static boolean isUnityReady = false;

    public static synchronized void addEventsForUnity(String method, String message) {
        if (isUnityReady) {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, method, message);
        } else {
            pendingEvents.add(new String[] {method, message});
        }
    }

    public static synchronized void sendPendingEvents() {
        isUnityReady = true;
        for (String[] event : pendingEvents) {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, event[0], event[1]);
        }
        pendingEvents.clear();
    }
}
