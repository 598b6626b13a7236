package com.cydero.notifications;

import android.app.NotificationManager;

/**
 * A notification channel as the game lists it in res/raw/notification_channels (read by Gson,
 * keys are the field names). Unset fields keep the values of a new Android NotificationChannel.
 */
public class CyderoNotificationChannel {
    private String id;
    private String name;
    private int importance = NotificationManager.IMPORTANCE_DEFAULT;
    private String description;
    private boolean enableLights;
    private int lightColor;
    private boolean enableVibration;
    private long[] vibrationPattern;
    private String groupId;
    private int lockscreenVisibility = NotificationManager.VISIBILITY_NO_OVERRIDE;
    private boolean bypassDnd;
    private boolean showBadge = true;

    // Gson calls this, so the defaults above apply to channels read from JSON too.
    private CyderoNotificationChannel() {
    }

    public CyderoNotificationChannel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getImportance() {
        return importance;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnableLights() {
        return enableLights;
    }

    public int getLightColor() {
        return lightColor;
    }

    public boolean isEnableVibration() {
        return enableVibration;
    }

    public long[] getVibrationPattern() {
        return vibrationPattern;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getLockscreenVisibility() {
        return lockscreenVisibility;
    }

    public boolean isBypassDnd() {
        return bypassDnd;
    }

    public boolean isShowBadge() {
        return showBadge;
    }
}
