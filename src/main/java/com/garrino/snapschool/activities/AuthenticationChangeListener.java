/*
 * Declares a callback for UI that must refresh after the signed-in state changes.
 */
package com.garrino.snapschool.activities;

public interface AuthenticationChangeListener {
    void updateUIAfterAuthenticationChange(boolean isAuthenticated);
}
