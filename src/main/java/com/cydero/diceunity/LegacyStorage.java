/*
 * Reads values that an earlier build of the app left on the device and returns them as plain
 * strings, through three independent static methods. getLegacyFtueStates and getDisplayName each
 * open a CoherentStorageManager with the coherentStorageSalt constant, turn off cache-miss errors
 * and clear the excluded types before reading. getLegacyUserInfo reads only the default
 * SharedPreferences. Nothing is kept between calls except the constants, so the methods can be
 * called in any order. getDisplayName and getLegacyUserInfo log failures and return null or an
 * empty string; getLegacyFtueStates lets exceptions reach its caller.
 */
package com.cydero.diceunity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cydero.coherentstorage.CoherentStorageManager;
import com.withbuddies.core.home.api.v3.User;

import java.util.ArrayList;
import java.util.Map;

public class LegacyStorage {
    /**
     * The log tag is the fully qualified class name, shared by both warning calls below.
     */
    private static String TAG = LegacyStorage.class.getName();

    /**
     * Passed unchanged to both CoherentStorageManager.getInstance calls, so the two readers open
     * the storage with the same argument.
     */
    private static final String coherentStorageSalt = "BjkTOnQ0XzoveXEFUlENCzxOJTgsJiAUFQRUEUpqHwMGGzVlABIXKA==";


    /**
     * Keys read by getLegacyUserInfo; each must match the name the earlier build wrote, or the
     * read falls back to that call's default value.
     */
    private static final String USER_ID = "UserId";
    private static final String SESSION_TOKEN = "SessionToken";
    private static final String USERNAME = "Name";
    private static final String EMAIL = "Email";
    private static final String PASSWORD = "Password";

    private static final String PUSH_REGISTRATION_TOKEN = "push_registration_token";

    private static final String SESSION_ID = "SessionId";
    private static final String PICTURE_URL_SMALL = "PictureUrlSmall";
    private static final String PICTURE_URL_MEDIUM = "PictureUrlMedium";
    private static final String PICTURE_URL_LARGE = "PictureUrlLarge";
    private static final String SHOW_ADS = "show_ads";
    private static final String FINISHED_TUTORIAL = "FinishedTutorial";
    private static final String GUEST_MODE = "guest_mode";
    private static final String NAME_AUTO_GENERATED = "name_auto_generated";
    private static final String REMOVE_ADS_PURCHASED = "remove_ads_purchased";

    private static final String PROMOTED_BUDDIES_ENABLED = "promotedBuddiesPref";
    private static final String OPPONENT_DICE_ENABLED = "opponentDicePref";


    private static final String FACEBOOK_ID = "facebookId";
    private static final String FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";

    private static final String GOOGLE_PLAY_GAMES_SIGNED_IN = "googlePlayGamesSignedIn";
    private static final String SYNCED_GOOGLE_ACHIEVEMENTS = "syncedGoogleAchievements";
    private static final String SYNCED_GOOGLE_LEADERBOARD = "syncedGoogleLeaderboard";
    private static final String GOOGLE_ACCESS_TOKEN = "googleAccessToken";

    private static final String ACCOUNT_LINKED_DATE = "account_linked_date";
    private static final String ACCOUNT_CREATED_DATE = "account_created_date";


    /**
     * Collects the key names from the "SharedPreferencesString" preferences file, but reads each
     * value through the CoherentStorageManager under the same key rather than from that file. Each
     * key starting with "wb_limited_events" adds one "key=value\n" line, and other keys are
     * skipped. If no key matches, the result is the empty string. Line order follows the map's key
     * iteration and is not sorted.
     */
    public static String getLegacyFtueStates(Activity activity){
        CoherentStorageManager coherentStorageManager = CoherentStorageManager.getInstance(activity, coherentStorageSalt);
        // These settings are applied before any get call, so every lookup in the loop runs under
        // them.
        coherentStorageManager.setErrorIfCacheMiss(false);
        coherentStorageManager.setExcludedTypes(new ArrayList<>());
        StringBuilder ftueBuilder = new StringBuilder();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("SharedPreferencesString", Context.MODE_PRIVATE);
        Map<String, ?> allPrefs = sharedPreferences.getAll();
        for (Object keyObject : allPrefs.keySet()) {
            if(keyObject instanceof String) {
                String key = (String)keyObject;
                if(key.startsWith("wb_limited_events")) {
                    ftueBuilder.append(key);
                    ftueBuilder.append("=");
                    // If get returns null, StringBuilder writes the text "null", giving a line
                    // such as "wb_limited_events_a=null".
                    ftueBuilder.append(coherentStorageManager.get(key, String.class));
                    ftueBuilder.append("\n");
                }
            }
        }

        return ftueBuilder.toString();
    }



    /**
     * The long id is boxed to a Long and used as the storage key for a User. The method returns
     * null if no User is stored under that key, and also if any exception is thrown, which it logs
     * as a warning.
     */
    public static String getDisplayName(long userId, Activity activity) {
        String displayName = null;
        try {
            CoherentStorageManager coherentStorageManager = CoherentStorageManager.getInstance(activity, coherentStorageSalt);
            coherentStorageManager.setErrorIfCacheMiss(false);
            coherentStorageManager.setExcludedTypes(new ArrayList<>());
            User user = coherentStorageManager.get(userId, User.class);
            if(user != null) {
                displayName = user.getDisplayName();
            }
        } catch (Exception e) {
            Log.w(TAG, "Error getting user display name", e);
        }

        return displayName;
    }

    /**
     * Returns "" unless the default preferences contain USER_ID. Otherwise it returns 25 fields
     * joined by '|' in a fixed order, which a reader must split in that same order. Values are not
     * escaped, so a '|' inside a value such as the username moves every later field over by one.
     */
    public static String getLegacyUserInfo(Activity activity){
        String userCsv = "";

        try {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            if(sharedPref.contains(USER_ID)) {
                String email = sharedPref.getString(EMAIL, "");
                String username = sharedPref.getString(USERNAME, "");
                String facebookId = sharedPref.getString(FACEBOOK_ID, "");
                String facebookAccessToken = sharedPref.getString(FACEBOOK_ACCESS_TOKEN, "");
                String googleAccessToken = sharedPref.getString(GOOGLE_ACCESS_TOKEN, "");
                // The contains check above means this key exists. If it was stored as the string
                // "42", getLong throws ClassCastException and the fallback parses it to 42. An
                // empty or non-numeric string throws NumberFormatException, which the outer catch
                // handles, so the method returns "".
                Long userId = -1L;
                try {
                    userId = sharedPref.getLong(USER_ID, -1);
                } catch(ClassCastException e) {
                    // older installs stored the user id as a string
                    userId = Long.valueOf(sharedPref.getString(USER_ID, ""));
                }
                String sessionToken = sharedPref.getString(SESSION_TOKEN, "");
                // These reads default to null, and StringBuilder appends a null as the text
                // "null". A missing small picture URL therefore produces "...|null|..." instead of
                // an empty field.
                String legacyCookie = sharedPref.getString(SESSION_ID, null);
                String profileUrlSmall = sharedPref.getString(PICTURE_URL_SMALL, null);
                String profileUrlMedium = sharedPref.getString(PICTURE_URL_MEDIUM, null);
                String profileUrlLarge = sharedPref.getString(PICTURE_URL_LARGE, null);
                // Boolean defaults differ. showAds, promotedBuddiesPref, soundsEnabled and
                // opponentDiceEnabled default to true, and the rest default to false. Each is
                // written as "true" or "false".
                boolean finishedTutorial = sharedPref.getBoolean(FINISHED_TUTORIAL, false);
                boolean guestMode = sharedPref.getBoolean(GUEST_MODE, false);
                boolean showAds = sharedPref.getBoolean(SHOW_ADS, true);
                boolean promotedBuddiesPref = sharedPref.getBoolean(PROMOTED_BUDDIES_ENABLED, true);
                boolean removeAdsPurchased = sharedPref.getBoolean(REMOVE_ADS_PURCHASED, false);
                boolean nameAutoGenerated = sharedPref.getBoolean(NAME_AUTO_GENERATED, false);
                // The sounds key is a literal here, not one of the constants above.
                boolean soundsEnabled = sharedPref.getBoolean("soundsPref", true);
                boolean opponentDiceEnabled = sharedPref.getBoolean(OPPONENT_DICE_ENABLED, true);
                boolean googlePlay = sharedPref.getBoolean(GOOGLE_PLAY_GAMES_SIGNED_IN, false);
                boolean syncedAchieves = sharedPref.getBoolean(SYNCED_GOOGLE_ACHIEVEMENTS, false);
                boolean syncedLeaderboard = sharedPref.getBoolean(SYNCED_GOOGLE_LEADERBOARD, false);
                // An absent date is written as "0". Present dates are written as their decimal
                // long value, with no conversion.
                long accountCreatedDate = sharedPref.getLong(ACCOUNT_CREATED_DATE, 0L);
                long accountLinkedDate = sharedPref.getLong(ACCOUNT_LINKED_DATE, 0L);
                String password = sharedPref.getString(PASSWORD, "");

                // Field order is email, username, Facebook id and token, Google token, user id,
                // session token, session id, small, medium and large picture URLs, eleven
                // booleans, created date, linked date, and password last.
                StringBuilder userBuilder = new StringBuilder();
                userBuilder.append(email);
                userBuilder.append('|');
                userBuilder.append(username);
                userBuilder.append('|');
                userBuilder.append(facebookId);
                userBuilder.append('|');
                userBuilder.append(facebookAccessToken);
                userBuilder.append('|');
                userBuilder.append(googleAccessToken);
                userBuilder.append('|');
                userBuilder.append(userId.toString());
                userBuilder.append('|');
                userBuilder.append(sessionToken);
                userBuilder.append('|');
                userBuilder.append(legacyCookie);
                userBuilder.append('|');
                userBuilder.append(profileUrlSmall);
                userBuilder.append('|');
                userBuilder.append(profileUrlMedium);
                userBuilder.append('|');
                userBuilder.append(profileUrlLarge);
                userBuilder.append('|');
                userBuilder.append(Boolean.valueOf(finishedTutorial).toString());
                userBuilder.append('|');
                userBuilder.append(Boolean.valueOf(guestMode).toString());
                userBuilder.append('|');
                userBuilder.append(Boolean.valueOf(showAds).toString());
                userBuilder.append('|');
                userBuilder.append(Boolean.valueOf(promotedBuddiesPref).toString());
                userBuilder.append('|');
                userBuilder.append(Boolean.valueOf(removeAdsPurchased).toString());
                userBuilder.append('|');
                userBuilder.append(Boolean.valueOf(nameAutoGenerated).toString());
                userBuilder.append('|');
                userBuilder.append(Boolean.valueOf(soundsEnabled).toString());
                userBuilder.append('|');
                userBuilder.append(Boolean.valueOf(opponentDiceEnabled).toString());
                userBuilder.append('|');
                userBuilder.append(Boolean.valueOf(googlePlay).toString());
                userBuilder.append('|');
                userBuilder.append(Boolean.valueOf(syncedAchieves).toString());
                userBuilder.append('|');
                userBuilder.append(Boolean.valueOf(syncedLeaderboard).toString());
                userBuilder.append('|');
                userBuilder.append(Long.valueOf(accountCreatedDate).toString());
                userBuilder.append('|');
                userBuilder.append(Long.valueOf(accountLinkedDate).toString());
                userBuilder.append('|');
                userBuilder.append(password);

                // userCsv is assigned only after every append has finished, so an exception
                // partway through returns "" rather than a partial string.
                userCsv = userBuilder.toString();
            }
        } catch(Exception e) {
            // Catches any exception from the reads or the user id parse, logs it as a warning, and
            // leaves the result empty.
            Log.w(TAG, "Failed to migrate legacy settings", e);
        }

        return userCsv;
    }

}
