/*
 * Builds a Retrofit request body holding a one-field JSON object, such as {"id":5} for key "id"
 * and 5, sent as a TypedString.
 */
package com.garrino.snapschool.ui.utils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.mime.TypedString;

public class JSONUtils {

    public static TypedString createBodyRequest(String key, int objectID) {
        JSONObject body = new JSONObject();
        TypedString json = null;
        try {
            body.put(key, objectID);
            json = new TypedString(body.toString());
        } catch (JSONException e) {
            // If put throws, the trace is printed and null is returned in place of a body.
            e.printStackTrace();
        }
        return json;
    }
}
