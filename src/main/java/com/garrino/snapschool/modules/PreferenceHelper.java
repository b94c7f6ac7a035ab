/*
 * Keeps the app's settings in one private SharedPreferences file behind static methods: the
 * account form values, the profile counters, the notification switches, the access token with its
 * expiry, the push token, the tutorial flag and the server choices. init stores the handle in a
 * static field that every other method reads, so any call made before init fails with a
 * NullPointerException. Missing strings read back as an empty string rather than null, and every
 * write goes through apply. saveUser fills the profile from a ws User, clearFullUser and
 * clearAccessToken remove separate groups of keys, and userIsAuthenticated combines the token with
 * its expiry.
 */
package com.garrino.snapschool.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.User;

import java.util.Locale;

/**
 * The app's stored settings: the user's form fields and profile, the access token, the push token
 * and the tutorial flag. init must run first (the Application does it).
 */
public final class PreferenceHelper {

    /**
     * Name of the file every value lives in; changing it leaves earlier values behind in the old
     * file.
     */
    private static final String PREFERENCES_FILE = "snapschool_preferences";

    /**
     * Public so form screens can pass them to getUserFormField and setUserFormField; all of these
     * hold strings.
     */
    public static final String KEY_userMail = "userMail";
    public static final String KEY_userPassword = "userPassword";
    public static final String KEY_userBirthday = "userBirthday";
    public static final String KEY_userNickname = "userNickname";
    public static final String KEY_userCountry = "userCountry";
    public static final String KEY_userCity = "userCity";
    public static final String KEY_userStudyLevelPrimary = "userStudyLevelPrimary";
    public static final String KEY_userStudyLevelSecondary = "userStudyLevelSecondary";
    public static final String KEY_userLogin = "userLogin";

    /**
     * Written only by the typed methods below: gems and tokens as ints, notification switches as
     * booleans.
     */
    private static final String KEY_userGems = "userGems";
    private static final String KEY_userTokens = "userTokens";
    private static final String KEY_notificationFriendRequest = "notificationFriendRequest";
    private static final String KEY_notificationExamResponse = "notificationExamResponse";
    private static final String KEY_notificationExamResponseOwner = "notificationExamResponseOwner";
    private static final String KEY_notificationExamResponseFavorite = "notificationExamResponseFavorite";
    private static final String KEY_accessToken = "accessToken";
    private static final String KEY_accessTokenValidity = "accessTokenValidity";
    private static final String KEY_gcmToken = "gcmToken";
    private static final String KEY_tutorialDone = "tutorialDone";
    private static final String KEY_debugServerUrl = "debugServerUrl";
    private static final String KEY_cityBaseUrl = "cityBaseUrl";

    /**
     * Everything clearFullUser removes.
     */
    private static final String[] USER_KEYS = {KEY_userMail, KEY_userPassword, KEY_userBirthday, KEY_userNickname,
            KEY_userCountry, KEY_userCity, KEY_userStudyLevelPrimary, KEY_userStudyLevelSecondary, KEY_userLogin,
            KEY_userGems, KEY_userTokens, KEY_notificationFriendRequest, KEY_notificationExamResponse,
            KEY_notificationExamResponseOwner, KEY_notificationExamResponseFavorite};

    /**
     * Shared by every method; null until init runs.
     */
    private static SharedPreferences preferences;

    /**
     * Calling init again only replaces the reference, since SharedPreferences returns the same
     * instance for the same file name within a process.
     */
    public static void init(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty string for a missing key, so callers test with TextUtils.isEmpty instead of
     * checking for null.
     */
    private static String getString(String key) {
        return preferences.getString(key, "");
    }

    /**
     * apply changes the in-memory map at once and writes to disk in the background; a null value
     * removes the key.
     */
    private static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    // USER FORM FIELDS

    public static Object getUserFormField(String key) {
        // Goes through getAll so it returns whatever type is stored, or null when the key is
        // absent, unlike the empty-string default of getString.
        return preferences.getAll().get(key);
    }

    /**
     * Stores only strings, so a key used here must not also be written as an int or boolean.
     */
    public static void setUserFormField(String key, String value) {
        putString(key, value);
    }

    public static String getUserMail() {
        return getString(KEY_userMail);
    }

    public static String getUserNickname() {
        return getString(KEY_userNickname);
    }

    public static String getUserLogin() {
        return getString(KEY_userLogin);
    }

    public static String getUserPassword() {
        return getString(KEY_userPassword);
    }

    public static String getUserBirthday() {
        return getString(KEY_userBirthday);
    }

    public static String getUserCity() {
        return getString(KEY_userCity);
    }

    /**
     * In Locale.toString form, e.g. "fr_FR"; the device's locale until the user picks a country.
     */
    public static String getUserCountry() {
        // An empty saved value also counts as unset and falls back to the device locale.
        String country = getString(KEY_userCountry);
        return TextUtils.isEmpty(country) ? Locale.getDefault().toString() : country;
    }

    public static String getUserStudyLevelPrimary() {
        return getString(KEY_userStudyLevelPrimary);
    }

    public static String getUserStudyLevelSecondary() {
        return getString(KEY_userStudyLevelSecondary);
    }

    /**
     * Mail, nickname, birthday, country, city and study level, plus the password unless the
     * account is made with Facebook.
     */
    public static boolean requiredFormFieldIsFilled(boolean isFacebook) {
        // The country is read with getString, not getUserCountry, so the device-locale fallback
        // does not count as filled; the secondary study level is not required.
        for (String key : new String[]{KEY_userMail, KEY_userNickname, KEY_userBirthday, KEY_userCountry,
                KEY_userCity, KEY_userStudyLevelPrimary}) {
            if (TextUtils.isEmpty(getString(key))) {
                return false;
            }
        }
        // For example, with every listed field set and no password, this returns true when
        // isFacebook is true and false otherwise.
        return isFacebook || !TextUtils.isEmpty(getUserPassword());
    }

    public static void clearPassword() {
        // Removes only the password; the other form fields stay.
        preferences.edit().remove(KEY_userPassword).apply();
    }

    /**
     * Removes every key in one editor with a single apply; the access token, push token, tutorial
     * flag and server URLs are not in USER_KEYS and survive.
     */
    public static void clearFullUser() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : USER_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Copies the ws profile into the form fields, the money counters and the notification settings.
     */
    public static void saveUser(User user) {
        // A null email, login, locale or birthdate, or a null location, removes that key because
        // putString with null removes. The password is not touched, so a saved one stays.
        SharedPreferences.Editor editor = preferences.edit()
                .putString(KEY_userMail, user.email)
                .putString(KEY_userNickname, user.login)
                .putString(KEY_userCountry, user.locale)
                .putString(KEY_userCity, user.location != null ? user.location.locality : null)
                .putString(KEY_userBirthday, user.birthdate)
                .putInt(KEY_userGems, user.gemmeNumber)
                .putInt(KEY_userTokens, user.tokenNumber);
        // When studyLevel is null, the previously saved levels are kept; notificationSetting is
        // handled the same way below.
        if (user.studyLevel != null) {
            // For example, a primary level with id 3 saves "3"; a null primary maps to -1 and
            // saves an empty string.
            editor.putString(KEY_userStudyLevelPrimary, levelId(user.studyLevel.primary == null ? -1 : user.studyLevel.primary.id))
                    .putString(KEY_userStudyLevelSecondary, levelId(user.studyLevel.secondary == null ? -1 : user.studyLevel.secondary.id));
        }
        if (user.notificationSetting != null) {
            editor.putBoolean(KEY_notificationFriendRequest, user.notificationSetting.friendRequest)
                    .putBoolean(KEY_notificationExamResponse, user.notificationSetting.examResponse)
                    .putBoolean(KEY_notificationExamResponseOwner, user.notificationSetting.examResponseOwner)
                    .putBoolean(KEY_notificationExamResponseFavorite, user.notificationSetting.examResponseFavorite);
        }
        // One apply, so all profile fields change together.
        editor.apply();
    }

    /**
     * The id as the study fields save it; empty for an unset level (-1).
     */
    private static String levelId(int id) {
        // For example, 7 gives "7" and -1 gives an empty string.
        return id == -1 ? "" : String.valueOf(id);
    }

    public static int getUserTokensNumber() {
        // 0 until saveUser has stored a count.
        return preferences.getInt(KEY_userTokens, 0);
    }

    public static int getUserGemsNumber() {
        return preferences.getInt(KEY_userGems, 0);
    }

    // NOTIFICATION SETTINGS

    public static boolean getNotificationFriendRequest() {
        // Each switch reads as off until saveUser or its setter stores a value.
        return preferences.getBoolean(KEY_notificationFriendRequest, false);
    }

    public static void setNotificationFriendRequest(boolean value) {
        preferences.edit().putBoolean(KEY_notificationFriendRequest, value).apply();
    }

    public static boolean getNotificationExamResponse() {
        return preferences.getBoolean(KEY_notificationExamResponse, false);
    }

    public static void setNotificationExamResponse(boolean value) {
        preferences.edit().putBoolean(KEY_notificationExamResponse, value).apply();
    }

    public static boolean getNotificationExamResponseOwner() {
        return preferences.getBoolean(KEY_notificationExamResponseOwner, false);
    }

    public static void setNotificationExamResponseOwner(boolean value) {
        preferences.edit().putBoolean(KEY_notificationExamResponseOwner, value).apply();
    }

    public static boolean getNotificationExamResponseFavorite() {
        return preferences.getBoolean(KEY_notificationExamResponseFavorite, false);
    }

    public static void setNotificationExamResponseFavorite(boolean value) {
        preferences.edit().putBoolean(KEY_notificationExamResponseFavorite, value).apply();
    }

    // ACCESS TOKEN

    public static String getAccessToken() {
        return getString(KEY_accessToken);
    }

    public static void setAccessToken(String accessToken) {
        putString(KEY_accessToken, accessToken);
    }

    /**
     * @param validity expiry date of the token, in seconds since 1970; 0 for none.
     */
    public static void setAccessTokenValidity(int validity) {
        preferences.edit().putInt(KEY_accessTokenValidity, validity).apply();
    }

    public static void clearAccessToken() {
        // Both keys are removed in one edit, so userIsAuthenticated never sees an expiry left over
        // without its token.
        preferences.edit().remove(KEY_accessToken).remove(KEY_accessTokenValidity).apply();
    }

    /**
     * True while a token is stored and has not expired.
     */
    public static boolean userIsAuthenticated() {
        // currentTimeMillis is divided by 1000 to compare in seconds; for example, a validity of
        // 1000 with the time at 2000 s gives false. A validity equal to the current second also
        // counts as expired, and 0 leaves only the token check.
        int validity = preferences.getInt(KEY_accessTokenValidity, 0);
        return !TextUtils.isEmpty(getAccessToken())
                && (validity == 0 || validity > System.currentTimeMillis() / 1000);
    }

    // PUSH, TUTORIAL, SERVER

    public static String getGcmToken() {
        // An empty string until RegistrationService stores a token.
        return getString(KEY_gcmToken);
    }

    public static void setGcmToken(String gcmToken) {
        putString(KEY_gcmToken, gcmToken);
    }

    public static boolean tutorialIsDone() {
        return preferences.getBoolean(KEY_tutorialDone, false);
    }

    public static void setTutorialDone() {
        // Nothing here sets the flag back to false.
        preferences.edit().putBoolean(KEY_tutorialDone, true).apply();
    }

    public static void setDebugServerUrl(DataProvider.ServerUrls url) {
        // Saved by enum constant name, so renaming a constant makes the stored value unreadable by
        // valueOf.
        putString(KEY_debugServerUrl, url.name());
    }

    /**
     * The server chosen with DataProvider.changeServerURLTo; Prod until one is chosen.
     */
    public static DataProvider.ServerUrls getDebugServerUrl() {
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        return DataProvider.ServerUrls.valueOf(preferences.getString(KEY_debugServerUrl, DataProvider.ServerUrls.Prod.name()));
    }

    /**
     * Base URL of the city autocomplete service; defaultUrl until another is set.
     */
    public static String getCityBaseUrl(String defaultUrl) {
        // After setCityBaseUrl the stored value wins over defaultUrl; setting null removes it and
        // brings the default back.
        return preferences.getString(KEY_cityBaseUrl, defaultUrl);
    }

    public static void setCityBaseUrl(String url) {
        putString(KEY_cityBaseUrl, url);
    }
}
