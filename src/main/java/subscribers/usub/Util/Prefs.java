/*
 * Wraps the app's default SharedPreferences in static getters and setters, so callers need no
 * Context. Every call looks the preferences up again through the application context. Writes use
 * apply, which changes the in-memory copy at once and saves to disk in the background, so a read
 * right after a write already sees the new value.
 */
package subscribers.usub.Util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import subscribers.usub.PagePromotionApplication;

/** The app's default SharedPreferences and the keys it keeps there. */
public class Prefs {
    public static final String accountNameKey = "account_name";
    /** True (the callers' default) until the first-use tutorial has been passed. */
    public static final String KEY_FIRST_TIME_USE = "first_time_use";
    public static final String KEY_REFERRED_BY = "referred_by";
    public static final String KEY_REFERRAL_SENT = "referral_sent";
    /** Video ids the user entered, newest first, joined by "~". */
    public static final String VIDEO_LIST = "video_list";
    public static final String keyOwnChannelId = "own_channel_id";
    public static final String keyLastUnsubCheck = "last_unsub_check";
    public static final String keyNotSubscribed = "not_subscribed";

    private static SharedPreferences prefs() {
        // Depends on PagePromotionApplication.getAppContext() returning the application's context.
        return PreferenceManager.getDefaultSharedPreferences(PagePromotionApplication.getAppContext());
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        // apply reports no failure to the caller; the disk write happens later.
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}
