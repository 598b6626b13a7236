package com.cydero.unity;

public class UnitySupport {
    /**
     * True when Unity's player class can be loaded in this app.
     */
    public static boolean isUnity() {
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
