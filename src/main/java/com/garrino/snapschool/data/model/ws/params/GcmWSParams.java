/*
 * Holds a push token for registration, and the constructor fixes the os and version strings that
 * are sent with it.
 */
package com.garrino.snapschool.data.model.ws.params;

public class GcmWSParams {

    public String pushToken;
    public String os;
    public String version;

    public GcmWSParams(String pushToken) {
        this.pushToken = pushToken;
        this.os = "android";
        this.version = "2.2.5";
    }
}
