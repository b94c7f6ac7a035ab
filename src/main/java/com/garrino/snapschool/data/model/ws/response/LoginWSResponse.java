/*
 * Envelope carrying a single Login model in its login field.
 */
package com.garrino.snapschool.data.model.ws.response;

import com.garrino.snapschool.data.model.Login;

public class LoginWSResponse extends BaseWSResponse {
    public Login login;
}
