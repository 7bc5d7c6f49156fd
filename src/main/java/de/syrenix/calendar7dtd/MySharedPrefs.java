/*
 * Wraps the default SharedPreferences so callers get typed values by resource id instead of raw
 * keys. Keys are string resources looked up through the stored context, and booleans default to
 * false. List values are parsed from strings, with "0" as the default. The game speed is kept as a
 * float under its own fixed key, and each reminder switch is combined with the master reminders
 * switch before it is reported.
 */
package de.syrenix.calendar7dtd;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The settings of res/xml/preferences.xml and res/xml/preferences7dtd.xml, and the game speed,
 * read from the default SharedPreferences. List preferences keep their values as strings.
 */
public class MySharedPrefs {

    /**
     * Real milliseconds a game minute: a game day lasts 60 real minutes.
     */
    private static final float DEFAULT_TIMING = 2500;

    /**
     * A literal key, unlike the others, which come from string resources.
     */
    private static final String KEY_TIMING = "timing";

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public MySharedPrefs(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private boolean getBoolean(int keyId) {
        return mPrefs.getBoolean(mContext.getString(keyId), false);
    }

    private int getInt(int keyId) {
        // A missing value reads as 0; a stored string that is not a whole number makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(mPrefs.getString(mContext.getString(keyId), "0"));
    }

    public double getTiming() {
        // The value is stored as a float, so a fine-tuned timing comes back rounded to about seven
        // significant digits.
        return mPrefs.getFloat(KEY_TIMING, DEFAULT_TIMING);
    }

    public void setTiming(double timing) {
        // apply writes to disk asynchronously but updates the in-memory map at once, so a
        // getTiming right after sees the new value.
        mPrefs.edit().putFloat(KEY_TIMING, (float) timing).apply();
    }

    /**
     * 0 never, 1 not in landscape, 2 always.
     */
    public int getShowOverview() {
        return getInt(R.string.pref_key_show_overview);
    }

    /**
     * 1 from the shown day, 2 the week of the shown day.
     */
    public int getOverviewMode() {
        return getInt(R.string.pref_key_overview_mode);
    }

    public boolean getPrefShowBloodMoon() {
        return getBoolean(R.string.pref_key_show_bloodmoon);
    }

    public boolean getPrefShowAirDrops() {
        return getBoolean(R.string.pref_key_show_airdrops);
    }

    public boolean getPrefShowDusk() {
        return getBoolean(R.string.pref_key_show_dusk);
    }

    public boolean getPrefShowDawn() {
        return getBoolean(R.string.pref_key_show_dawn);
    }

    public boolean getPrefKeepScreenAwake() {
        return getBoolean(R.string.pref_key_keep_screen_awake);
    }

    /**
     * The airdrop interval in days, 0 when airdrops are off.
     */
    public int getAirDropsMode() {
        return getInt(R.string.pref_key_airdrops);
    }

    public int getDaylightLength() {
        return getInt(R.string.pref_key_daylight_length);
    }

    public boolean isAllNotificationsActive() {
        return getBoolean(R.string.pref_key_notifications);
    }

    // A reminder is on only while the reminders switch is on too.
    private boolean isNotificationActive(int keyId) {
        return isAllNotificationsActive() && getBoolean(keyId);
    }

    public boolean isBloodMoonNotificationActive() {
        return isNotificationActive(R.string.pref_key_notification_bloodmoon);
    }

    public boolean isAirDropNotificationActive() {
        return isNotificationActive(R.string.pref_key_notification_airdrop);
    }

    public boolean isSunsetNotificationActive() {
        return isNotificationActive(R.string.pref_key_notification_sunset);
    }

    public boolean isSunriseNotificationActive() {
        return isNotificationActive(R.string.pref_key_notification_sunrise);
    }

    // Game minutes before the event.
    public int getBloodMoonNotificationMinutes() {
        return getInt(R.string.pref_key_notification_bloodmoon_minutes);
    }

    public int getAirDropNotificationMinutes() {
        return getInt(R.string.pref_key_notification_airdrop_minutes);
    }

    public int getSunsetNotificationMinutes() {
        return getInt(R.string.pref_key_notification_sunset_minutes);
    }

    public int getSunriseNotificationMinutes() {
        return getInt(R.string.pref_key_notification_sunrise_minutes);
    }
}
