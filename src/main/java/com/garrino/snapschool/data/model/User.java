/*
 * User profile that adds to Author's fields the email, locale, birthdate, study level, response
 * counts, notification settings, location, balances and points.
 */
package com.garrino.snapschool.data.model;

public class User extends Author {
    public String email;
    public String locale;
    public String birthdate;
    public StudyLevel studyLevel;
    public ResponseStat responseCount;
    public NotificationSettings notificationSetting;
    public Location location;
    public int gemmeNumber;
    public int tokenNumber;
    public int points;
    public int relationship;

    public User() {
    }
}
