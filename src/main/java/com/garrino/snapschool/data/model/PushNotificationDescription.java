/*
 * Parses a push payload with Gson, matching the alert and sound keys by field name. getText
 * returns the alert text.
 */
package com.garrino.snapschool.data.model;

import com.google.gson.Gson;

public class PushNotificationDescription {

    String alert;
    String sound;

    public static PushNotificationDescription buildFromJson(String jsonString) {
        return new Gson().fromJson(jsonString, PushNotificationDescription.class);
    }

    public String getText() {
        return alert;
    }
}
