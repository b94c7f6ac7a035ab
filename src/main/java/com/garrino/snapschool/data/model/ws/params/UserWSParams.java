/*
 * Gathers user account fields for a request body. The constructor is private, so instances are
 * made through the nested Builder. Each setter stores a value and returns the builder for
 * chaining, and build passes the current values into a new object. Any field that is never set
 * stays null. The study level and notification settings are nested params objects, and setLocation
 * wraps a city name in a Location.
 */
package com.garrino.snapschool.data.model.ws.params;

import android.text.TextUtils;

import com.garrino.snapschool.data.model.Location;

public class UserWSParams {

    public String login;
    public String password;
    public StudyLevelWSParams studyLevel;
    public String email;
    public String birthdate;
    public Location location;
    public String fbToken;
    public NotificationSettingsWSParams notificationSettings;

    private UserWSParams(String login, String password, StudyLevelWSParams studyLevel, String email, String birthdate, Location location, String fbToken, NotificationSettingsWSParams notificationSettings) {
        this.login = login;
        this.password = password;
        this.studyLevel = studyLevel;
        this.email = email;
        this.birthdate = birthdate;
        this.location = location;
        this.fbToken = fbToken;
        this.notificationSettings = notificationSettings;
    }

    public static class Builder {
        private String login;
        private String password;
        private StudyLevelWSParams studyLevel;
        private String email;
        private String birthdate;
        private Location location;
        private String fbToken;
        private NotificationSettingsWSParams notificationSettings;

        public Builder() {
        }

        public Builder setLogin(String login) {
            this.login = login;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setStudyLevel(StudyLevelWSParams studyLevel) {
            this.studyLevel = studyLevel;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        /**
         * A null or empty birthdate is ignored, so it neither clears a value set earlier nor sends
         * an empty string.
         */
        public Builder setBirthdate(String birthdate) {
            if (!TextUtils.isEmpty(birthdate)) {
                this.birthdate = birthdate;
            }

            return this;
        }

        /**
         * A new Location is created even for a null city, so location is non-null once this method
         * has been called.
         */
        public Builder setLocation(String city) {
            this.location = new Location(city);
            return this;
        }

        public Builder setFbToken(String fbToken) {
            this.fbToken = fbToken;
            return this;
        }

        public Builder setNotificationSettings(NotificationSettingsWSParams notificationSettings) {
            this.notificationSettings = notificationSettings;
            return this;
        }

        /**
         * Each call makes a new object. The study level, location and notification settings
         * objects are passed by reference, so they are shared with the builder and not copied.
         */
        public UserWSParams build() {
            return new UserWSParams(login, password, studyLevel, email, birthdate, location, fbToken, notificationSettings);
        }
    }
}
