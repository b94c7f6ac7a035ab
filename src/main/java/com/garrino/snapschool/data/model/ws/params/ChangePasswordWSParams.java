/*
 * Holds the current and new password for a password change, with Gson writing each field under the
 * JSON key named in its annotation.
 */
package com.garrino.snapschool.data.model.ws.params;

import com.google.gson.annotations.SerializedName;

public class ChangePasswordWSParams {
    @SerializedName("password")
    private String password;
    @SerializedName("newPassword")
    private String newPassword;

    public ChangePasswordWSParams(String password, String newPassword) {
        this.password = password;
        this.newPassword = newPassword;
    }
}
