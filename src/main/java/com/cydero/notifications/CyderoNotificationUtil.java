package com.cydero.notifications;

import org.json.JSONObject;

public class CyderoNotificationUtil {
    /**
     * Turns a Bundle or map value into what a JSONObject holds (null to JSONObject.NULL, and so
     * on).
     */
    public static Object wrap(Object value) {
        return JSONObject.wrap(value);
    }
}
