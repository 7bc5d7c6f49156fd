/*
 * Runs a game calendar. A start moment (mStartTime), a wall-clock start and a timing factor give
 * the current game moment mDisplayTime. From it the code derives the time left until the blood
 * moon (every 7th day), air drops (every N days, set in preferences), sunset and sunrise, and
 * shows them as text, colours, progress bars and a 7-day overview strip. onCreate builds state
 * from the saved bundle or resource defaults. onResume reloads it from shared preferences and
 * restarts a Handler that refreshes once per game minute, and onPause writes it back and stops
 * that refresh. Buttons and picker callbacks change mStartTime and then call updateDisplay. While
 * the clock runs, an ongoing notification mirrors the display, and AlarmManager alarms, one per
 * event kind indexed by request code, broadcast warning notifications to NotificationPublisher.
 */
package de.syrenix.calendar7dtd;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Implements the three picker listener interfaces so the time, day and timing dialogs can report
 * their result back through onTimeSet, onDaySet and onTimingSet.
 */
public class MainActivity extends AppCompatActivity implements
        TimePickerFragment.OnTimeSetListener,
        DayPickerFragment.OnDaySetListener,
        TimingPickerFragment.OnTimingSetListener {

    /**
     * Recomputed by updateDisplay from mStartTime and the current wall-clock time. Nearly every
     * "time till" method reads it, so updateDisplay must run before them; onResume calls it before
     * resumeTimer for this reason. It is static, so it outlives a single activity instance.
     */
    public static Moment mDisplayTime;

    // Request codes for the Intents
    public static final int REQUEST_CODE_SUNRISE = 0;
    /**
     * The four request codes double as indices into mAlarmPendingIntents and as PendingIntent
     * request codes. They must stay within 0..3, the array length that cancelAllAlarms loops over.
     */
    public static final int REQUEST_CODE_AIRDROP = 1;
    public static final int REQUEST_CODE_BLOODMOON = 2;
    public static final int REQUEST_CODE_SUNSET = 3;

    /**
     * The last toast shown, so it can be cancelled before showing the next one.
     */
    private Toast mToast;

    /**
     * One slot per event kind, filled by scheduleNotification so that each kind's alarm has its
     * own PendingIntent.
     */
    private PendingIntent[] mAlarmPendingIntents = new PendingIntent[4];

    /**
     * Static, but reassigned in every onCreate. pauseTimer and resumeTimer always act on the most
     * recently created handler and runnable.
     */
    private static Handler mHandler;
    private static Runnable mRunnable;

    /**
     * Kept in static fields and set in onCreate. Each listener only opens a picker dialog on a
     * long press.
     */
    private static View.OnLongClickListener mOnLongClickListenerForTimeButtons;
    private static View.OnLongClickListener mOnLongClickListenerForDayButtons;
    private static View.OnLongClickListener mOnLongClickListenerForPlayPauseButton;

    // Saved instance state tags
    static final String STATE_DAY = "de.example_dev.calendar7dtd.STATE_DAY";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Changing one breaks
     * restoring state across recreation.
     */
    static final String STATE_HOUR = "de.example_dev.calendar7dtd.STATE_HOUR";
    static final String STATE_MINUTE = "de.example_dev.calendar7dtd.STATE_MINUTE";
    static final String STATE_STARTTIMEMILLIS = "de.example_dev.calendar7dtd.STATE_STARTTIMEMILLIS";

    /**
     * Fixed id of the ongoing status notification. Reusing it makes each update replace the
     * previous notification instead of stacking a new one.
     */
    public static int mPermaNotificationId = 99;
    public static Notification mPermaNotification;

    /**
     * The game moment the clock counts from, plus the timing and start millis stored inside the
     * Moment. Static, like mDisplayTime, and replaced by stopTimer.
     */
    public static Moment mStartTime;

    /**
     * Wrapper over the app preferences. It supplies the timing, the air drop interval, the
     * visibility switches and the notification settings.
     */
    private MySharedPrefs mSharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or those lookups return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Find the toolbar view inside the activity layout
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(myToolbar);

        // Defaults are written only for keys that have never been set, so user choices are kept.
        // The first call marks the defaults as set, so the second reads its file again (true);
        // with false it would be skipped.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // Default values are loaded from two preference resources, one per settings screen, before
        // MySharedPrefs reads any key.
        PreferenceManager.setDefaultValues(this, R.xml.preferences7dtd, true);

        int mKnownCurrentDay;
        int mKnownCurrentHour;
        int mKnownCurrentMinute;
        long mKnownStartTimeMillis;
        // After recreation the bundle holds the last day, hour, minute and start millis. On a
        // fresh start the integer resource defaults are used instead, and onResume overrides both
        // with the stored preferences.
        if (savedInstanceState != null) {
            mKnownCurrentDay = savedInstanceState.getInt(STATE_DAY);
            mKnownCurrentHour = savedInstanceState.getInt(STATE_HOUR);
            mKnownCurrentMinute = savedInstanceState.getInt(STATE_MINUTE);
            mKnownStartTimeMillis = savedInstanceState.getLong(STATE_STARTTIMEMILLIS);
        } else {
            Resources res = getResources();
            mKnownCurrentDay = res.getInteger(R.integer.default_day);
            mKnownCurrentHour = res.getInteger(R.integer.default_hour);
            mKnownCurrentMinute = res.getInteger(R.integer.default_minute);
            // An integer resource is widened to long here, so the default start millis is limited
            // to the int range.
            mKnownStartTimeMillis = res.getInteger(R.integer.default_millis);
        }

        mSharedPrefs = new MySharedPrefs(this);
        // The Moment takes its timing from preferences, which is where onTimingSet and
        // adjustTiming store it.
        mStartTime = new Moment(mKnownCurrentDay, mKnownCurrentHour, mKnownCurrentMinute,
                mSharedPrefs.getTiming());
        mStartTime.setMillis(mKnownStartTimeMillis);

        // Returning false leaves the long click unconsumed. Android can then still deliver the
        // button's normal click when the finger lifts.
        mOnLongClickListenerForTimeButtons = new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                showTimePickerDialog(null);
                return false;
            }
        };

        findViewById(R.id.minutesRewind).setOnLongClickListener(mOnLongClickListenerForTimeButtons);
        findViewById(R.id.minutesFastForward).setOnLongClickListener(mOnLongClickListenerForTimeButtons);

        mOnLongClickListenerForDayButtons = new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                showDayPickerDialog(null);
                return false;
            }
        };

        findViewById(R.id.buttonPrevDay).setOnLongClickListener(mOnLongClickListenerForDayButtons);
        findViewById(R.id.buttonNextDay).setOnLongClickListener(mOnLongClickListenerForDayButtons);

        mOnLongClickListenerForPlayPauseButton = new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                showTimingDialog(null);
                return false;
            }
        };

        findViewById(R.id.button_play_pause).setOnLongClickListener(mOnLongClickListenerForPlayPauseButton);


        // Created on the UI thread, so the posted runnable runs there and may touch views
        // directly.
        mHandler = new Handler();

        // Refreshes the display once a minute
        mRunnable = new Runnable() {
            @Override
            public void run() {
                updateDisplay();

                // Reschedules itself for the next game-minute boundary, not a fixed delay. With a
                // changed timing the interval follows the new speed.
                mHandler.postDelayed(this, mDisplayTime.getMillisTillNextMinute());
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Save the user's current game state
        savedInstanceState.putInt(STATE_DAY, mStartTime.getDay());
        // Stores mStartTime, not mDisplayTime, so a running clock keeps counting from the same
        // start after recreation.
        savedInstanceState.putInt(STATE_HOUR, mStartTime.getHour());
        savedInstanceState.putInt(STATE_MINUTE, mStartTime.getMinute());
        savedInstanceState.putLong(STATE_STARTTIMEMILLIS, mStartTime.getMillis());
    }

    // resume activity
    @Override
    protected void onResume() {
        // Restore time from SharedPreferences
        super.onResume();

        // Uses the same file and keys that onPause writes, so these values win over what onCreate
        // restored from the bundle.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources res = getResources();
        mStartTime.setDay(sharedPref.getInt(getString(R.string.key_day), res.getInteger(R.integer.default_day)));
        mStartTime.setHour(sharedPref.getInt(getString(R.string.key_hour), res.getInteger(R.integer.default_hour)));
        mStartTime.setMinute(sharedPref.getInt(getString(R.string.key_minute), res.getInteger(R.integer.default_minute)));
        // The default for the long value comes from an integer resource, as in onCreate.
        mStartTime.setMillis(sharedPref.getLong(getString(R.string.key_starttimemillis), res.getInteger(R.integer.default_millis)));

        // Must come before resumeTimer, which takes its first delay from mDisplayTime.
        updateDisplay();

        displayOverview();

        updateKeepScreenAwake();

        // The refresh loop only runs while the clock is running. A paused clock is redrawn only by
        // user actions.
        if (mStartTime.isTimeRunning()) {
            resumeTimer();
        }
    }

    /**
     * Shows or hides the day overview depending on the preference and the screen orientation.
     */
    private void displayOverview() {
        ViewGroup moduleOverview = findViewById(R.id.moduleOverview);

        // Mode 0 always hides the overview. Mode 1 hides it in landscape only. Mode 2 and any
        // other value always show it.
        switch (mSharedPrefs.getShowOverview()) {
            case 0:
                moduleOverview.setVisibility(View.GONE);
                break;
            case 1:
                Configuration config = getResources().getConfiguration();
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    moduleOverview.setVisibility(View.GONE);
                    break;
                }
            // Mode 1 in portrait falls through into this case and is shown. The break inside the
            // landscape branch is what stops the fall-through there.
            case 2:
            default:
                moduleOverview.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void onClickOverviewButton(View view) {
        // The button's resource entry name is read as text, and only its last character is parsed
        // as a digit 0..6 by the next line, so ids beyond a single trailing digit would not parse
        // correctly.
        String r = getResources().getResourceEntryName(view.getId());
        int buttonNr = Integer.valueOf(r.substring(r.length() - 1));
        // For example, with the overview mode not 2 and day 10 displayed, button 3 maps to day 13.
        // Tapping the day already displayed opens the day picker instead of jumping.
        int dayNr = getDayNrForOverview(buttonNr);
        if (dayNr == mDisplayTime.getDay()) {
            showDayPickerDialogFragment();
        } else {
            // Only the day of mStartTime changes. The hour, minute and a running clock carry on.
            mStartTime.setDay(dayNr);
            updateDisplay();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save current time and dates to SharedPreferences
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(getString(R.string.key_day), mStartTime.getDay());
        editor.putInt(getString(R.string.key_hour), mStartTime.getHour());
        editor.putInt(getString(R.string.key_minute), mStartTime.getMinute());
        editor.putLong(getString(R.string.key_starttimemillis), mStartTime.getMillis());
        // apply writes asynchronously, so onPause does not wait on disk.
        editor.apply();

        // Stop the periodic display refresh
        pauseTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two custom items open their settings activities and report the event as handled. Any
        // other item goes to the superclass.
        boolean b;
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                b = true;
                break;
            case R.id.action_7dtd_settings:
                Intent intent2 = new Intent(this, Settings7dtdActivity.class);
                startActivity(intent2);
                b = true;
                break;
            default:
                b = super.onOptionsItemSelected(item);
                break;
        }
        return b;
    }

    private String getNextEventString() {
        // Each event's time left is taken as minutes from mDisplayTime, so the four values can be
        // compared directly.
        Moment timeTillNextBloodMoon = getNextBloodMoonMoment().substractMoment(mDisplayTime);
        long minutesTillNextBloodMoon = timeTillNextBloodMoon.toMinutes();
        Moment timeTillNextAirDrop = getNextAirDropMoment().substractMoment(mDisplayTime);
        long minutesTillNextAirDrop = timeTillNextAirDrop.toMinutes();
        Moment timeTillNextSunset = getNextSunsetMoment().substractMoment(mDisplayTime);
        long minutesTillNextSunset = timeTillNextSunset.toMinutes();
        Moment timeTillNextSunrise = getNextSunriseMoment().substractMoment(mDisplayTime);
        long minutesTillNextSunrise = timeTillNextSunrise.toMinutes();

        String nextEventString = "";
        // Picks the strictly nearest event. The blood moon uses <= against sunset, so it wins a
        // tie with sunset. Any other tie between the nearest two leaves every branch false. For
        // example, an air drop and sunrise both 30 minutes away, nearer than the rest, give an
        // empty title.
        if (minutesTillNextBloodMoon < minutesTillNextAirDrop
                && minutesTillNextBloodMoon < minutesTillNextSunrise
                && minutesTillNextBloodMoon <= minutesTillNextSunset) {
            nextEventString += getString(R.string.bloodmoon) + " " + getString(R.string.in) + " " +
                    timeTillNextBloodMoon.getTimeString();
        } else if (minutesTillNextAirDrop < minutesTillNextBloodMoon
                && minutesTillNextAirDrop < minutesTillNextSunrise
                && minutesTillNextAirDrop < minutesTillNextSunset) {
            nextEventString += getString(R.string.airdrop) + " " + getString(R.string.in) + " " +
                    timeTillNextAirDrop.getTimeString();
        } else if (minutesTillNextSunrise < minutesTillNextBloodMoon
                && minutesTillNextSunrise < minutesTillNextAirDrop
                && minutesTillNextSunrise < minutesTillNextSunset) {
            nextEventString += getString(R.string.sunrise) + " " + getString(R.string.in) + " " +
                    timeTillNextSunrise.getTimeString();
        } else if (minutesTillNextSunset < minutesTillNextBloodMoon
                && minutesTillNextSunset < minutesTillNextAirDrop
                && minutesTillNextSunset < minutesTillNextSunrise) {
            nextEventString += getString(R.string.sunset) + " " + getString(R.string.in) + " " +
                    timeTillNextSunset.getTimeString();
        }
        return nextEventString;
    }

    private void updatePermaNotification() {
        // Builds the status notification shown while the clock runs. It is rebuilt once per
        // refresh with the next event as title and the game time and day as text.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        Intent resultIntent = new Intent(this, MainActivity.class);

        // The task stack makes tapping the notification open MainActivity with its declared parent
        // stack, as a normal launch would.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);

        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // FLAG_UPDATE_CURRENT with request code 0 keeps reusing one PendingIntent for every
        // rebuild.
        mBuilder.setContentIntent(resultPendingIntent);

        // @formatter:off
        mBuilder.setContentTitle(getNextEventString())
                .setContentText(mDisplayTime.getTimeString() + " (" + getString(R.string.day) + " " + mDisplayTime.getDay() + ")")
                .setSmallIcon(R.drawable.ic_symbol7)
                .setColor(ContextCompat.getColor(this, R.color.colorBloodmoon))
                .setAutoCancel(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setDefaults(0)
                .setVibrate(null)
                .setOngoing(false);
        // @formatter:on

        mPermaNotification = mBuilder.build();
        // Notifying with mPermaNotificationId replaces the previous version. Defaults are 0 and
        // vibration is null, so the once-a-minute refresh makes no default sound, vibration or
        // light.
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(mPermaNotificationId, mPermaNotification);
    }

    public int getRealNextBloodMoonDayNr() {
        // Blood moon day number for the displayed moment: the displayed day plus the days left,
        // where a blood moon day before its hour counts as 0 days.
        return getRealNextBloodMoonDayNr(mDisplayTime.getDay(), mDisplayTime.getHour());
    }

    public int getRealNextBloodMoonDayNr(int currentDay, int hour) {
        // For example, day 12 gives 12 + 2 = 14. Day 7 before the blood moon hour gives 7 + 0 = 7,
        // and day 7 at or after that hour gives 7 + 7 = 14.
        return getRealDaysToNextBloodMoon(currentDay, hour) + currentDay;
    }

    public int getRealNextBloodMoonDayNr(Moment currentTime) {
        return currentTime.getDay() + getRealDaysToNextBloodMoon(currentTime);
    }

    public int getRealDaysToNextBloodMoon() {
        return getRealDaysToNextBloodMoon(mDisplayTime.getDay(), mDisplayTime.getHour());
    }

    public int getRealDaysToNextBloodMoon(int currentDay, int hour) {
        int daysToNextBloodMoon = getDaysToNextBloodMoon(currentDay);
        // A result of 7 means the day itself is a multiple of 7. Before the blood moon hour, that
        // day's blood moon is still ahead. The previous day's count minus one gives 0, for example
        // day 7: 7 - 6 % 7 - 1 = 0.
        if (daysToNextBloodMoon == 7 && hour < getResources().getInteger(R.integer.default_blood_moon_hour)) {
            daysToNextBloodMoon = getDaysToNextBloodMoon(currentDay - 1) - 1;
        }
        return daysToNextBloodMoon;
    }

    public int getRealDaysToNextBloodMoon(Moment currentTime) {
        int daysToNextBloodMoon = getDaysToNextBloodMoon(currentTime.getDay());
        // The Moment variant reaches the same result directly by setting 0 days when the blood
        // moon day is reached before its hour.
        if (daysToNextBloodMoon == 7 && currentTime.getHour() < getResources().getInteger(R.integer.default_blood_moon_hour)) {
            daysToNextBloodMoon = 0;
        }
        return daysToNextBloodMoon;
    }

    public int getDaysToNextBloodMoon() {
        return getDaysToNextBloodMoon(mDisplayTime.getDay());
    }

    public int getDaysToNextBloodMoon(int currentDay) {
        // Days to the next multiple of 7. Day 5 gives 2; day 7 or 14 gives 7, not 0, which the
        // "real" variants then correct by hour.
        return 7 - getDayMod7(currentDay);
    }

    private int getDayMod7(int day) {
        return day % 7;
    }

    private int getWeekdayNr(int dayNr) {
        // Maps a day to its place 1..7 in the 7-day cycle. Day 8 gives 1, and multiples of 7 give
        // 7 instead of 0.
        dayNr = getDayMod7(dayNr);
        if (dayNr == 0) {
            dayNr = 7;
        }
        return dayNr;
    }

    private void updateDisplay() {
        // Must run first, since every update below reads mDisplayTime.
        mDisplayTime = mStartTime.getNewMomentFromMillis(System.currentTimeMillis());

        updateDayDisplay();
        updateTimeDisplay();
        updatePlayPauseButton();

        updateOverviewDisplay();

        updateBloodMoonDisplay();
        updateAirDropDisplay();
        updateSunsetDisplay();
        updateSunriseDisplay();

        // Runs last, so the status notification shows the values just computed.
        updateCurrentNotification();
    }

    private void updateCurrentNotification() {
        // The ongoing notification follows the clock while it runs; stopTimer removes it.
        if (mStartTime.isTimeRunning()) {
            updatePermaNotification();
        }
    }

    private void updateDayDisplay() {
        updateDayDisplay(mDisplayTime.getDay());
    }

    private void updateDayDisplay(int day) {
        TextView tvDay = findViewById(R.id.day);
        tvDay.setText(getString(R.string.day) + " " + day);
    }

    private void updateTimeDisplay() {
        updateTimeDisplay(mDisplayTime.getTimeString());
    }

    private void updateTimeDisplay(String timeString) {
        TextView tvTime = findViewById(R.id.time);
        tvTime.setText(timeString);
    }

    private int getDayNrForOverview(int buttonNr) {
        // Button index offsets from the displayed day. In mode 2 the strip starts at the first day
        // of the current 7-day cycle instead. With day 10 displayed (weekday 3), button 0 is 10 -
        // 2 = 8 and button 6 is 14, so the blood moon day sits at the right end. In other modes
        // the strip reads 10..16.
        int day = mDisplayTime.getDay() + buttonNr;
        if (mSharedPrefs.getOverviewMode() == 2) {
            // calculate correct day
            day -= getWeekdayNr(mDisplayTime.getDay()) - 1;
        }
        return day;
    }

    private void updateOverviewDisplay() {
        for (int i = 0; i < 7; i++) {
            // Views are found by generated names "day0".."day6" and "nr0".."nr6", so the loop
            // bound of 7 must match the layout.
            ImageView iv = findViewById(getResources().getIdentifier("day" + i, "id", getPackageName()));

            int day = getDayNrForOverview(i);

            int background = R.drawable.border;
            int backgroundActive = R.drawable.border_active;
            // Blood moon days use the blood moon border set. The displayed day additionally uses
            // the active variant of whichever set applies.
            if (day % 7 == 0) {
                background = R.drawable.border_bloodmoon;
                backgroundActive = R.drawable.border_bloodmoon_active;
            }
            if (iv != null) {
                iv.setBackgroundResource(day == mDisplayTime.getDay() ? backgroundActive : background);

                // The air drop icon is shown only when air drops are enabled. On a blood moon day
                // it gets a dark grey tint so it shows against that border.
                if (mSharedPrefs.getPrefShowAirDrops() && isAirDropDay(day)) {
                    iv.setImageResource(R.drawable.ic_airdrop);
                    if (day % 7 == 0) {
                        iv.setColorFilter(ContextCompat.getColor(this, R.color.colorDarkGray));
                    } else {
                        iv.setColorFilter(ContextCompat.getColor(this,
                                android.R.color.secondary_text_dark));
                    }
                } else {
                    // Clearing the drawable is needed because the same views are reused on each
                    // refresh and could still hold an earlier icon.
                    iv.setImageDrawable(null);
                }
            }
            TextView tv = findViewById(getResources().getIdentifier("nr" + i, "id", getPackageName()));
            // Unlike the icon view, the number view is not null-checked, so each "nr" id must
            // exist in the layout.
            tv.setText(String.valueOf(day));
            setOverviewTextColor(tv, day);
        }
    }

    private void setOverviewTextColor(TextView tv, int day) {
        // The displayed day takes precedence, so a displayed blood moon day gets the highlight
        // colour, not the blood moon colour.
        if (day == mDisplayTime.getDay()) {
            tv.setTextColor(ContextCompat.getColor(this, R.color.colorNrHighlight));
        } else if (day % 7 == 0) {
            tv.setTextColor(ContextCompat.getColor(this, R.color.colorBloodmoon));
        } else {
            tv.setTextColor(ContextCompat.getColor(this, R.color.colorNr));
        }
    }

    private void updateBloodMoonDisplay() {
        // Visibility is set first. The text, colour and bar below are still updated when the row
        // is hidden.
        updateBloodMoonVisibility();
        TextView tvBloodMoon = findViewById(R.id.bloodmoon);
        tvBloodMoon.setText(getBloodmoontext());
        Moment time = getTimeTillNextBloodMoon();
        updateTextViewColor(tvBloodMoon, time);
        updateBloodMoonProgressBar(time);
    }

    private void updateBloodMoonProgressBar(Moment timeTillNextBloodMoon) {
        ProgressBar pb = findViewById(R.id.progressBarBloodMoon);
        // 10080 is 7 × 24 × 60, the minutes between blood moons. The progress is the minutes
        // already elapsed in the cycle. For example, 1 day 2 hours left is 1560 minutes, giving
        // progress 8520. The bar's maximum is not set here, unlike the air drop bar.
        int minutesBetweenBloodMoons = 10080;
        pb.setProgress(minutesBetweenBloodMoons - (int) timeTillNextBloodMoon.toMinutes());
    }

    private void updateBloodMoonVisibility() {
        updateViewVisibility(R.id.row_bloodmoon, isBloodMoonVisible());
    }

    private void updateViewVisibility(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void updateViewVisibility(@IdRes int viewId, boolean visible) {
        View view = findViewById(viewId);
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private boolean isBloodMoonVisible() {
        return mSharedPrefs.getPrefShowBloodMoon();
    }

    private void updateTextViewColor(TextView textView, int[] timeArray) {
        // Expects {hours, minutes} as returned by the array form of getTimeTillNextEvent. Red
        // applies at exactly 1:00 or under an hour, so {0, 45} turns red and {1, 5} does not.
        if ((timeArray[0] == 1 && timeArray[1] == 0) || (timeArray[0] == 0 && timeArray[1] <= 59)) {
            textView.setTextColor(ContextCompat.getColor(this, R.color.colorBloodmoon));
        } else {
            textView.setTextColor(ContextCompat.getColor(this,
                    android.R.color.secondary_text_dark));
        }
    }

    private void updateTextViewColor(TextView textView, Moment timeTillEvent) {
        // Same rule for a Moment span, delegated to isOneHourOrLess.
        if (timeTillEvent.isOneHourOrLess()) {
            textView.setTextColor(ContextCompat.getColor(this, R.color.colorBloodmoon));
        } else {
            textView.setTextColor(ContextCompat.getColor(this,
                    android.R.color.secondary_text_dark));
        }
    }

    private String getBloodmoontext() {
        String text = getString(R.string.bloodmoon) + " ";

        int hours;
        int minutes;
        int days;

        // A span from mDisplayTime to the next blood moon, or all -1 if it is not ahead.
        Moment t = getTimeTillNextEvent(getNextBloodMoonMoment());

        // Up to one day ahead, the text is an hours:minutes countdown. Hours come from total
        // minutes, so a span of exactly one day reads 24:00.
        if (t.isDayAndTimeEqualOrLessThan(new Moment(1, 0, 0))) {
            hours = (int) t.toMinutes() / 60;
            minutes = t.getMinute();
            text += getString(R.string.in) + " " + formatTimeString(hours, minutes);
        } else {
            days = t.getDay();
            // The day count is raised by one when isTimeMoreThan reports the display moment ahead
            // of the event moment. This lets a span such as 3 days 23 hours, from day 10 at 23:00
            // to day 14 at 22:00, read as 4 calendar days.
            if (mDisplayTime.isTimeMoreThan(getNextBloodMoonMoment())) {
                days++;
            }
            // The plural resource is chosen by the count and the number is formatted into it.
            text += String.format(getResources().getQuantityString(R.plurals.in_x_days, days), days);
        }

        return text;
    }

    private long getMillisTillNextBloodMoon() {
        return getMillisTillNextEvent(getNextBloodMoonMoment());
    }

    private long getMillisTillNextAirDrop() {
        return getMillisTillNextEvent(getNextAirDropMoment());
    }

    private long getMillisTillNextEvent(Moment eventDate) {
        // Timing is used as real milliseconds per game minute, as getIntervalFromDays also shows.
        // The partial current minute is replaced by the real time left to the next minute
        // boundary. For example, with timing 60000, 10 minutes left and 15000 ms to the boundary:
        // 10 × 60000 − 60000 + 15000 = 555000 ms.
        double timing = mSharedPrefs.getTiming();
        return Math.round(getTimeTillNextEvent(eventDate).toMinutes() * timing - timing
                + mStartTime.getMillisTillNextMinute());
    }

    private long getMillisTillNextEvent(Moment originDate, Moment eventDate) {
        double timing = mSharedPrefs.getTiming();
        // Same formula measured from an explicit origin moment, whose own time to the next minute
        // boundary is added. scheduleAllNotifications uses this form with mDisplayTime as origin.
        return Math.round(getTimeTillNextEvent(originDate, eventDate).toMinutes() * timing - timing
                + originDate.getMillisTillNextMinute());
    }

    private Moment getTimeTillNextBloodMoon() {
        return getTimeTillNextEvent(getNextBloodMoonMoment());
    }

    private Moment getTimeTillNextBloodMoon(Moment time) {
        return getTimeTillNextEvent(getNextBloodMoonMoment(time));
    }

    private Moment getNextBloodMoonMoment() {
        // Combines the next blood moon day with the fixed blood moon hour and minute from
        // resources.
        return new Moment(getRealNextBloodMoonDayNr(), getResources().getInteger(R.integer.default_blood_moon_hour),
                getResources().getInteger(R.integer.default_blood_moon_minute));
    }

    private Moment getNextBloodMoonMoment(Moment time) {
        // Same, but relative to a given moment. scheduleAllNotifications passes "now plus lead
        // time" here.
        return new Moment(getRealNextBloodMoonDayNr(time), getResources().getInteger(R.integer.default_blood_moon_hour),
                getResources().getInteger(R.integer.default_blood_moon_minute));        
    }
    
    private Moment getNextAirDropMoment() {
        // When air drops are off, the day number passed in is -1.
        return new Moment(getRealNextAirDropDayNr(), getResources().getInteger(R.integer.default_air_drop_hour),
                getResources().getInteger(R.integer.default_air_dop_minute));
    }

    private Moment getNextAirDropMoment(Moment time) {
        return new Moment(getRealNextAirDropDayNr(time), getResources().getInteger(R.integer.default_air_drop_hour),
                getResources().getInteger(R.integer.default_air_dop_minute));        
    }

    private Moment getNextSunsetMoment() {
        return getNextSunsetMoment(mDisplayTime);
    }

    private Moment getNextSunsetMoment(Moment time) {
        // The day advances once the sunset hour has begun, whatever the minute.
        return new Moment(getRealNextSunsetDayNr(time), getResources().getInteger(R.integer.default_sunset_hour),
                getResources().getInteger(R.integer.default_sunset_minute));
    }

    private Moment getNextSunriseMoment() {
        return getNextSunriseMoment(mDisplayTime);
    }

    private Moment getNextSunriseMoment(Moment time) {
        // Sunrise always falls on the full hour, derived from the sunset hour and daylight length.
        return new Moment(getRealNextSunriseDayNr(time), getSunriseHour(), 0);
    }

    public void showTimePickerDialog(View v) {
        DialogFragment newFragment = new TimePickerFragment();
        // Uses the framework fragment manager, matching the android.app.DialogFragment type of the
        // pickers.
        newFragment.show(getFragmentManager(), "timePicker");
    }

    @Override
    public void onTimeSet(int hour, int minute) {
        // while running, do not allow a time before the start time
        if (mStartTime.isPaused()) {
            // While paused, the chosen time is written straight into mStartTime.
            mStartTime.setHour(hour);
            mStartTime.setMinute(minute);
            updateDisplay();
        } else {
            // While running, a time earlier in the day than the start time is raised to the start
            // time. Only hour and minute are compared; the day is not.
            if (hour < mStartTime.getHour()
                    || hour == mStartTime.getHour() && minute < mStartTime.getMinute()) {
                hour = mStartTime.getHour();
                minute = mStartTime.getMinute();
            }
            // Instead of jumping, the clock's timing is retuned so the running clock reaches the
            // chosen moment. updateDisplayAndResumeTimer then restarts the refresh and reschedules
            // alarms.
            Moment newMoment = new Moment(mStartTime);
            newMoment.setHour(hour);
            newMoment.setMinute(minute);
            adjustTiming(newMoment);
            updateDisplayAndResumeTimer();
        }
    }

    public void showDayPickerDialog(View v) {
        showDayPickerDialogFragment();
    }

    private void showDayPickerDialogFragment() {
        DialogFragment newFragment = new DayPickerFragment();
        newFragment.show(getFragmentManager(), "dayPicker");
    }

    @Override
    public void onDaySet(int day) {
        // Changes only the start day. The running state and timing stay as they are.
        mStartTime.setDay(day);
        updateDisplay();
    }

    public void showTimingDialog(View v) {
        DialogFragment newFragment = new TimingPickerFragment();
        newFragment.show(getFragmentManager(), "timingPicker");
    }

    @Override
    public void onTimingSet(int timing) {
        // Stored in both mStartTime and preferences, so the next onCreate builds mStartTime with
        // the same timing.
        mStartTime.setTiming(timing);
        mSharedPrefs.setTiming(timing);
    }

    public void play_pause(View v) {
        switchTimer();
    }

    private void switchTimer() {
        if (mStartTime.isTimeRunning()) {
            stopTimer();
        } else {
            startTimer();
        }
        // Runs after either branch, so the icons always match the new running state.
        updatePlayPauseButton();
    }

    private void stopTimer() {
        // Freezes the moment reached so far into a new mStartTime. This must happen before the
        // millis are cleared, because it is computed from the old start millis.
        mStartTime = mStartTime.getNewMomentFromMillis(System.currentTimeMillis());
        mStartTime.setMillis(0);
        pauseTimer();
        // Alarms and all of this app's notifications, including the ongoing status one, are
        // removed when the clock stops.
        cancelAllAlarms();
        cancelAllNotifications();
    }

    private void startTimer() {
        // Records the wall-clock start that later game times are counted from.
        mStartTime.setMillis(System.currentTimeMillis());
        // Removing any pending runnable first keeps resumeTimer from leaving two refresh loops
        // posted.
        pauseTimer();
        resumeTimer();
        // Warning alarms are scheduled only when the master notification switch is on.
        if (mSharedPrefs.isAllNotificationsActive()) {
            scheduleAllNotifications();
        }
    }

    private void pauseTimer() {
        mHandler.removeCallbacks(mRunnable);
    }

    private void resumeTimer() {
        // The first refresh is aligned to the next game-minute boundary of the last computed
        // mDisplayTime.
        mHandler.postDelayed(mRunnable, mDisplayTime.getMillisTillNextMinute());
    }

    private void updatePlayPauseButton() {
        ImageButton btn = findViewById(R.id.button_play_pause);
        ImageButton btnMinutesRewind = findViewById(R.id.minutesRewind);
        ImageButton btnMinutesFastForward = findViewById(R.id.minutesFastForward);
        // While running, the side buttons show rewind and fast-forward icons, since they retune
        // the speed. While paused they show -1 and +1, since they step single minutes.
        if (mStartTime.isTimeRunning()) {
            if (btn != null) {
                btn.setImageResource(R.drawable.ic_pause_white_24dp);
            }
            if (btnMinutesRewind != null) {
                btnMinutesRewind.setImageResource(R.drawable.ic_fast_rewind_black_24dp);
            }
            if (btnMinutesFastForward != null) {
                btnMinutesFastForward.setImageResource(R.drawable.ic_fast_forward_black_24dp);
            }
        } else {
            if (btn != null) {
                btn.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            }
            if (btnMinutesRewind != null) {
                btnMinutesRewind.setImageResource(R.drawable.ic_exposure_neg_1_black_24dp);
            }
            if (btnMinutesFastForward != null) {
                btnMinutesFastForward.setImageResource(R.drawable.ic_exposure_plus_1_black_24dp);
            }
        }
    }

    private void updateAirDropDisplay() {
        updateAirDropDisplayVisibility();
        // The text and colour are computed only when the row is visible, and getAirDropText also
        // refreshes the progress bar.
        if (isAirDropVisible()) {
            setAirDropDisplayText();
            setAirDropDisplayTextColor();
        }
    }

    private void updateAirDropDisplayVisibility() {
        updateViewVisibility(R.id.rowAirdrop, isAirDropVisible());
    }

    private boolean isAirDropVisible() {
        // Hidden when the preference is off or when air drops are disabled, which the day helpers
        // report as -1.
        return mSharedPrefs.getPrefShowAirDrops() && getRealDaysTillNextAirDrop() != -1;
    }

    private void setAirDropDisplayText() {
        TextView tvAirdrop = findViewById(R.id.airdrop);
        tvAirdrop.setText(getAirDropText());
    }

    private String getAirDropText() {
        String text = getString(R.string.airdrop) + " ";

        int hours;
        int minutes;
        int days;

        Moment t = getTimeTillNextAirDrop();
        // Updated here as a side effect of building the text, so the bar only moves while the row
        // is visible.
        updateAirDropProgressBar(t);
        // Same rule as the blood moon text: an hours:minutes countdown up to one day, otherwise
        // whole days plus one when the display moment is reported later than the event moment.
        if (t.isDayAndTimeEqualOrLessThan(new Moment(1, 0, 0))) {
            hours = (int) t.toMinutes() / 60;
            minutes = t.getMinute();
            text += getString(R.string.in) + " " + formatTimeString(hours, minutes);
        } else {
            days = t.getDay();
            if (mDisplayTime.isTimeMoreThan(getNextAirDropMoment())) {
                days++;
            }
            text += String.format(getResources().getQuantityString(R.plurals.in_x_days, days), days);
        }

        return text;
    }

    private void updateAirDropProgressBar(Moment timeTillNextAirDrop) {
        ProgressBar pb = findViewById(R.id.progressBarAirDrop);
        // The cycle length is the air drop interval in days times 1440 minutes. For example, mode
        // 3 gives a maximum of 4320, and 10 hours left (600 minutes) gives progress 3720.
        int minutesBetweenAirDrops = mSharedPrefs.getAirDropsMode() * 1440;
        pb.setMax(minutesBetweenAirDrops);
        pb.setProgress(minutesBetweenAirDrops - (int) timeTillNextAirDrop.toMinutes());
    }

    private void setAirDropDisplayTextColor() {
        TextView tvAirdrop = findViewById(R.id.airdrop);
        Moment t = getTimeTillNextAirDrop();
        updateTextViewColor(tvAirdrop, t);
    }

    public int getRealDaysTillNextAirDrop() {
        return getRealDaysTillNextAirDrop(mDisplayTime);
    }
    
    public int getRealDaysTillNextAirDrop(Moment time) {
        int daysTillNextAirDrop = getDaysTillNextAirdrop(time.getDay());
        // An air drop day counts as 0 days only before the drop hour. After it, the count runs
        // from tomorrow and adds one. For example, with mode 3 on day 4, tomorrow's next drop is
        // day 7, so the result is 2 + 1 = 3.
        if (daysTillNextAirDrop == 0 && time.getHour() >= getResources().getInteger(R.integer.default_air_drop_hour)) {
            daysTillNextAirDrop = getDaysTillNextAirdrop(time.getDay() + 1) + 1;
        }
        return daysTillNextAirDrop;
    }

    public int getDaysTillNextAirdrop() {
        return getDaysTillNextAirdrop(mDisplayTime);
    }
    
    public int getDaysTillNextAirdrop(int currentDay) {
        int nextAirdropDayNr = getNextAirdropDayNr(currentDay);
        if (nextAirdropDayNr != -1) {
            // Distance in days to the next drop day, or -1 when air drops are off.
            return Math.abs(nextAirdropDayNr - currentDay);
        }
        return -1;
    }

    public int getDaysTillNextAirdrop(Moment time) {
        int nextAirdropDayNr = getNextAirdropDayNr(time.getDay());
        if (nextAirdropDayNr != -1) {
            return Math.abs(nextAirdropDayNr - time.getDay());
        }
        return -1;
    }

    public int getRealNextAirDropDayNr() {
        return getRealNextAirDropDayNr(mDisplayTime);
    }

    public int getRealNextAirDropDayNr(Moment time) {
        int realNextAirDropDayNr = getNextAirdropDayNr(time.getDay());
        // Same hour rule as the days variant. Once the drop hour is reached on a drop day, the
        // search starts from the next day.
        if (realNextAirDropDayNr == time.getDay() && time.getHour() >= getResources().getInteger(R.integer.default_air_drop_hour)) {
            realNextAirDropDayNr = getNextAirdropDayNr(time.getDay() + 1);
        }
        return realNextAirDropDayNr;
    }

    public int getRealNextSunsetDayNr(Moment time) {
        int result = time.getDay();
        // Compares the hour only. At the sunset hour, even at minute 0, the next sunset is
        // tomorrow.
        if (time.getHour() >= getSunsetHour()) {
            result = time.getDay() + 1;
        }
        return result;
    }

    public int getRealNextSunriseDayNr(Moment time) {
        int result = time.getDay();
        // Same hour-only comparison against the derived sunrise hour.
        if (time.getHour() >= getSunriseHour()) {
            result = time.getDay() + 1;
        }
        return result;
    }

    public int getNextAirdropDayNr() {
        return getNextAirdropDayNr(mDisplayTime);
    }

    public int getNextAirdropDayNr(int currentDay) {
        int sharedAirdrops = mSharedPrefs.getAirDropsMode();
        // Mode 0 means air drops are off, and -1 is returned as a marker that callers check for.
        if (sharedAirdrops == 0) {
            currentDay = -1;
        } else {
            // Drop days are those with (day − 1) divisible by the mode, excluding day 1. With mode
            // 3: day 1 gives newDay 0 but is day 1, so the result is 4. Day 2 gives newDay 1, so 2
            // + 2 = 4. Day 4 gives newDay 0 and stays 4.
            int newDay = (currentDay - 1) % sharedAirdrops;
            if (newDay > 0 || currentDay == 1) {
                currentDay += (sharedAirdrops - newDay);
            }
        }

        return currentDay;
    }

    public int getNextAirdropDayNr(Moment time) {
        int sharedAirdrops = mSharedPrefs.getAirDropsMode();
        int day = time.getDay();
        if (sharedAirdrops == 0) {
            day = -1;
        } else {
            // The same calculation as the int variant, taking the day from a Moment.
            int newDay = (day - 1) % sharedAirdrops;
            if (newDay > 0 || day == 1) {
                day += (sharedAirdrops - newDay);
            }
        }

        return day;
    }

    public boolean isAirDropDay(int daynr) {
        boolean airdropDay = false;
        int sharedAirdrops = mSharedPrefs.getAirDropsMode();
        if (sharedAirdrops != 0) {
            int newDay = (daynr - 1) % sharedAirdrops;
            // Matches the rule used by getNextAirdropDayNr: day 1 is never a drop day. With mode 3
            // the drop days are 4, 7, 10 and so on.
            if (daynr > 1 && newDay == 0) {
                airdropDay = true;
            }
        }
        return airdropDay;
    }

    public Moment getTimeTillNextAirDrop() {
        return getTimeTillNextEvent(getNextAirDropMoment());
    }


    public int[] getTimeTillNextEvent(int[] event) {
        // Takes the event as {day, hour, minute} and returns {total hours, minutes}. It returns
        // {-1, -1} once the event has been reached.
        int[] t = new int[] {0, 0};

        // return invalid event if it took place already
        if (mDisplayTime.getDay() > event[0]
                || (mDisplayTime.getDay() == event[0] && mDisplayTime.getHour() > event[1])
                || (mDisplayTime.getDay() == event[0] && mDisplayTime.getHour() == event[1] && mDisplayTime.getMinute() >= event[2])) {

            t = new int[] {
                    -1,         // invalid day
                    -1          // invalid minute
            };

            return t;
        }

        int hours;
        int dayOffset;
        int minutes;

        // Example: now day 3 at 10:45, event day 4 at 09:30. 24 + (9 − 10) = 23 hours and 30 − 45
        // minutes; the borrow below gives 22 hours 45 minutes.
        dayOffset = (event[0] - mDisplayTime.getDay()) * 24;

        hours = dayOffset + (event[1] - mDisplayTime.getHour());
        minutes = event[2] - mDisplayTime.getMinute();

        if (mDisplayTime.getMinute() > event[2]) {
            minutes += 60;
            hours--;
        }

        t[0] = hours;
        t[1] = minutes;

        return t;
    }
    
    public Moment getTimeTillNextEvent(Moment eventData) {
        // return invalid event if it took place already
        if (mDisplayTime.toMinutes() >= eventData.toMinutes()) {

            return new Moment(
                    -1,         // invalid day
                    -1,          // invalid minute
                    -1
            );
        }
        
        // The subtraction is done on a copy, so eventData itself is not passed to substractMoment.
        Moment result = new Moment(eventData);
        return result.substractMoment(mDisplayTime);
    }

    public Moment getTimeTillNextEvent(Moment originDate, Moment eventDate) {
        // return invalid event if it took place already
        if (originDate.toMinutes() >= eventDate.toMinutes()) {

            return new Moment(
                    -1,         // invalid day
                    -1,          // invalid minute
                    -1
            );
        }

        Moment result = new Moment(eventDate);
        return result.substractMoment(originDate);
    }

    public void prevDay(View v) {
        int day = mStartTime.getDay();
        // Days are kept within the day_min and day_max resources. This works whether or not the
        // clock is running.
        if (day > getResources().getInteger(R.integer.day_min)) {
            mStartTime.setDay(day - 1);
            updateDisplay();
        }
    }

    public void nextDay(View v) {
        int day = mStartTime.getDay();
        if (day < getResources().getInteger(R.integer.day_max)) {
            mStartTime.setDay(day + 1);
            updateDisplay();
        }
    }

    public void prevMinute(View v) {
        // While paused, steps mStartTime back one minute but stops at day_min 00:00.
        if (mStartTime.isPaused()) {
            if (mStartTime.getDay() > getResources().getInteger(R.integer.day_min)
                    || mStartTime.getHour() > 0 || mStartTime.getMinute() > 0) {
                mStartTime.decreaseMinutes();
                updateDisplay();
            }
        } else {
            // While running, the current moment minus one minute is used to retune the timing,
            // which slows the clock. A toast confirms the change.
            Moment display = new Moment(mDisplayTime);
            display.setMillisToNow();
            display.decreaseMinutes();
            if (display.toMinutes() <= mStartTime.toMinutes()) {
                // do not go back in time before start time
                display.setMinute(mStartTime.getMinute());
            } else {
                adjustTiming(display);
                showToast(R.string.slower, Toast.LENGTH_SHORT);
            }
            updateDisplayAndResumeTimer();
        }
    }

    public void nextMinute(View v) {
        if (mStartTime.isPaused()) {
            // While paused, steps forward one minute but stops at day_max 23:59.
            if (mStartTime.getDay() < getResources().getInteger(R.integer.day_max)
                    || mStartTime.getHour() < 23 || mStartTime.getMinute() < 59) {
                mStartTime.increaseMinutes();
                updateDisplay();
            }
        } else {
            // While running, the current moment plus one minute retunes the timing so the clock
            // speeds up.
            Moment display = new Moment(mDisplayTime);
            display.setMillisToNow();
            display.increaseMinutes();
            adjustTiming(display);
            showToast(R.string.faster, Toast.LENGTH_SHORT);
            updateDisplayAndResumeTimer();
        }
    }

    private void adjustTiming(Moment newMoment) {
        // Timing is written to both mStartTime and preferences so the new speed survives a
        // restart.
        double newTiming = mStartTime.finetuneTimingWithMoment(newMoment);
        mStartTime.setTiming(newTiming);
        mSharedPrefs.setTiming(newTiming);
    }

    private void showToast(int resId, int duration) {
        // Cancel last toast if available
        if (mToast != null) {
            // Cancelling the earlier toast keeps rapid presses from queueing a long chain of
            // toasts.
            mToast.cancel();
        }

        mToast = Toast.makeText(this, resId, duration);
        mToast.show();
    }

    /**
     * After a timing change: redraw, then restart the refresh loop so its delay uses the new
     * speed. Existing alarms are cancelled before rescheduling, because their delays were computed
     * with the old timing.
     */
    private void updateDisplayAndResumeTimer() {
        updateDisplay();
        pauseTimer();
        resumeTimer();
        cancelAllAlarms();
        scheduleAllNotifications();
    }

    public void updateSunsetDisplay() {
        TextView tv = findViewById(R.id.dusk);
        int hours;
        Moment t;
        updateSunsetDisplayVisibility();
        // The sunset text, colour and bar are only computed when the row is shown.
        if (mSharedPrefs.getPrefShowDusk()) {
            t = getTimeTillNextSunset(mDisplayTime);
            hours = t.toHours();
            String text = getString(R.string.sunset) + " " + getString(R.string.in) + " " +
                    formatTimeString(hours, t.getMinute());
            tv.setText(text);
            updateTextViewColor(tv, t);
            updateSunsetProgressBar(t);
        }
    }

    private void updateSunsetProgressBar(Moment timeTillNextSunset) {
        ProgressBar pb = findViewById(R.id.progressBarSunset);
        // A day has 1440 minutes. The progress is the minutes elapsed since the last sunset, for
        // example 1440 − 300 = 1140 with five hours left.
        pb.setProgress(1440 - (int) timeTillNextSunset.toMinutes());
    }

    private void updateSunsetDisplayVisibility() {
        updateViewVisibility(R.id.rowSunset, mSharedPrefs.getPrefShowDusk());
    }

    private void updateSunriseDisplayVisibility() {
        updateViewVisibility(R.id.rowSunrise, mSharedPrefs.getPrefShowDawn());
    }

    public void updateSunriseDisplay() {
        // Unlike sunset, the sunrise text and bar are updated even when the row is hidden.
        updateSunriseDisplayVisibility();

        TextView tvSunrise = findViewById(R.id.dawn);
        Moment nextSunrise = getTimeTillNextSunrise(mDisplayTime);
        int dawnHours = nextSunrise.toHours();

        String text = getString(R.string.sunrise) + " " + getString(R.string.in) + " " +
                formatTimeString(dawnHours, nextSunrise.getMinute());
        tvSunrise.setText(text);
        updateTextViewColor(tvSunrise, nextSunrise);
        updateSunriseProgressBar(nextSunrise);
    }

    private void updateSunriseProgressBar(Moment timeTillNextSunrise) {
        ProgressBar pb = findViewById(R.id.progressBarSunrise);
        pb.setProgress(1440 - (int) timeTillNextSunrise.toMinutes());
    }

    public String formatTimeStringFromMinutes(int minutes) {
        // Splits total minutes into hours and minutes, for example 90 gives "01:30".
        return formatTimeString(minutes / 60, minutes % 60);
    }

    public String formatTimeString(int hours, int minutes) {
        // Locale.US keeps the digits ASCII whatever the device language. Hours are not wrapped, so
        // values of 24 or more print as they are.
        return String.format(Locale.US, "%02d:%02d", hours, minutes);
    }

    public String formatTimeString(Moment time) {
        return String.format(Locale.US, "%02d:%02d", time.getHour(), time.getMinute());
    }

    public String formatTimeString(byte hours, byte minutes) {
        return String.format(Locale.US, "%02d:%02d", hours, minutes);
    }

    public int[] getTimeTillNextSunset() {
        int[] duskHours = {0, 0};
        int dusk = getSunsetHour();
        // Returns {hours, minutes} till the sunset hour, wrapping to the next day when the hour
        // has been reached. For example, if the sunset hour were 22 and it is now 20:15, this
        // gives 2 hours, then borrows to 1 hour 45 minutes.
        duskHours[0] = dusk - mDisplayTime.getHour();
        if (mDisplayTime.getHour() >= dusk) {
            duskHours[0] += 24;
        }
        if (mDisplayTime.getMinute() > 0) {
            duskHours[1] = 60 - mDisplayTime.getMinute();
            duskHours[0]--;
        }
        return duskHours;
    }

    public Moment getTimeTillNextSunset(Moment currentTime) {
        Moment dusk = new Moment(currentTime.getDay(), getSunsetHour(), 0);
        // At or after today's sunset, the target moves to tomorrow's sunset.
        if (currentTime.isTimeEqualOrAfter(dusk)) {
            dusk.addDays(1);
        }
        return dusk.substractMoment(currentTime);
    }

    public int[] getTimeTillNextSunrise() {
        int[] dawnHours = {0, 0};
        int dawn = getSunriseHour();
        // Same calculation as the sunset array form, using the derived sunrise hour.
        dawnHours[0] = dawn - mDisplayTime.getHour();
        if (mDisplayTime.getHour() >= dawn) {
            dawnHours[0] += 24;
        }
        if (mDisplayTime.getMinute() > 0) {
            dawnHours[1] = 60 - mDisplayTime.getMinute();
            dawnHours[0]--;
        }
        return dawnHours;
    }

    public Moment getTimeTillNextSunrise(Moment currentTime) {
        Moment dawn = new Moment(currentTime.getDay(), getSunriseHour(), 0);
        // At or after today's sunrise, the target moves to tomorrow's sunrise.
        if (currentTime.isTimeEqualOrAfter(dawn)) {
            dawn.addDays(1);
        }
        return dawn.substractMoment(currentTime);
    }

    public int getSunsetHour() {
        return getResources().getInteger(R.integer.default_sunset_hour);
    }

    public int getSunriseHour() {
        // Sunrise is derived from sunset minus the daylight length in hours. For example, a sunset
        // hour of 22 with 18 hours of daylight gives 4.
        return getSunsetHour() - mSharedPrefs.getDaylightLength();
    }

    public void updateKeepScreenAwake() {
        boolean keepAwake = mSharedPrefs.getPrefKeepScreenAwake();
        if (keepAwake) {
            // The flag only affects this activity's window, and only while it is showing.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void scheduleAllNotifications() {
        // BloodMoon
        if (mSharedPrefs.isBloodMoonNotificationActive()) {
            // The lead time is added to now before searching, so an event closer than the lead is
            // skipped in favour of the following one. The lead is then subtracted to get the
            // warning moment. For example, with a 60 minute lead and the blood moon 30 minutes
            // away, the warning targets the next blood moon 7 days later, minus 60 minutes.
            Moment relevantNextBloodMoon = new Moment(mDisplayTime);
            int minutesBefore = mSharedPrefs.getBloodMoonNotificationMinutes();
            relevantNextBloodMoon.addMinutes(minutesBefore);

            Moment nextBloodMoon = getNextBloodMoonMoment(relevantNextBloodMoon);
            nextBloodMoon.subtractMinutes(minutesBefore);

            // The warning delay in real milliseconds is measured from mDisplayTime, using the
            // current timing.
            long millis = getMillisTillNextEvent(mDisplayTime, nextBloodMoon);
            scheduleNotification(
                    buildNotification(
                            getString(R.string.bloodmoon) + " " + getString(R.string.in) + " " +
                                    formatTimeStringFromMinutes(minutesBefore),
                            0,
                            millis,
                            // bloody warrior cry
                            new long[] {0L, 180L, 60L, 60L, 60L, 60L, 60L, 60L, 180L, 180L, 60L, 180L}),
                    REQUEST_CODE_BLOODMOON,
                    millis,
                    getIntervalForBloodMoon());
        }

        // AirDrops
        if (mSharedPrefs.isAirDropNotificationActive()) {
            Moment relevantNextAirDrop = new Moment(mDisplayTime);
            int minutesBefore = mSharedPrefs.getAirDropNotificationMinutes();
            relevantNextAirDrop.addMinutes(minutesBefore);

            Moment nextAirDrop = getNextAirDropMoment(relevantNextAirDrop);
            nextAirDrop.subtractMinutes(minutesBefore);

            // Same lead-time handling as the blood moon. The repeat interval comes from the air
            // drop mode in days.
            long millis = getMillisTillNextEvent(mDisplayTime, nextAirDrop);
            scheduleNotification(
                    buildNotification(
                            getString(R.string.airdrop) + " " + getString(R.string.in) + " " +
                                    formatTimeStringFromMinutes(minutesBefore),
                            0,
                            millis,
                            // short vibrations
                            new long[] {0L, 60L, 60L, 180L, 180L, 180L, 60L, 60L, 60L, 60L}),
                    REQUEST_CODE_AIRDROP,
                    millis,
                    getIntervalForAirDrops());
        }

        // Sunset
        if (mSharedPrefs.isSunsetNotificationActive()) {
            Moment relevantNextSunset = new Moment(mDisplayTime);
            int minutesBefore = mSharedPrefs.getSunsetNotificationMinutes();
            relevantNextSunset.addMinutes(minutesBefore);

            Moment nextSunset = getNextSunsetMoment(relevantNextSunset);
            nextSunset.subtractMinutes(minutesBefore);

            // Sunset and sunrise pass no vibration pattern, so their notifications use all default
            // alerts.
            long millis = getMillisTillNextEvent(mDisplayTime, nextSunset);
            scheduleNotification(
                    buildNotification(
                            getString(R.string.sunset) + " " + getString(R.string.in) + " " +
                                    formatTimeStringFromMinutes(minutesBefore),
                            0,
                            millis),
                    REQUEST_CODE_SUNSET,
                    millis,
                    getIntervalForSunset());
        }

        // Sunrise
        if (mSharedPrefs.isSunriseNotificationActive()) {
            Moment relevantNextSunrise = new Moment(mDisplayTime);
            int minutesBefore = mSharedPrefs.getSunriseNotificationMinutes();
            relevantNextSunrise.addMinutes(minutesBefore);

            Moment nextSunrise = getNextSunriseMoment(relevantNextSunrise);
            nextSunrise.subtractMinutes(minutesBefore);

            long millis = getMillisTillNextEvent(mDisplayTime, nextSunrise);
            scheduleNotification(
                    buildNotification(
                            getString(R.string.sunrise) + " " + getString(R.string.in) + " " +
                                    formatTimeStringFromMinutes(minutesBefore),
                            0,
                            millis),
                    REQUEST_CODE_SUNRISE,
                    millis,
                    getIntervalForSunrise());
        }
    }

    private void scheduleNotification(Notification notification, int requestCode, long delay,
                                      long interval) {
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        // Every scheduled notification carries the same notification id, 1. The request code and
        // interval go along for the receiver.
        notificationIntent.putExtra("de.exampledev.calendar7dtd_notification-id", 1);
        notificationIntent.putExtra("de.exampledev.calendar7dtd_notification", notification);
        notificationIntent.putExtra("de.exampledev.calendar7dtd_requestCode", requestCode);
        notificationIntent.putExtra("de.exampledev.calendar7dtd_interval", interval);
        // A separate request code per event gives each kind its own PendingIntent.
        // FLAG_UPDATE_CURRENT makes a reschedule replace that kind's extras.
        mAlarmPendingIntents[requestCode] = PendingIntent.getBroadcast(this, requestCode, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Elapsed realtime with WAKEUP counts through device sleep and wakes the device when the
        // alarm fires.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Before KitKat the alarm repeats every interval. From KitKat on, setExact fires once, and
        // the interval is only carried in the intent extras.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, interval,
                    mAlarmPendingIntents[requestCode]);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, mAlarmPendingIntents[requestCode]);
        }
    }

    private Notification buildNotification(String notificationName, int requestCode, long delay) {
        // An empty pattern selects DEFAULT_ALL in getNotificationBuilder.
        return buildNotification(notificationName, requestCode, delay, new long[] {});
    }

    private Notification buildNotification(String notificationName, int requestCode, long delay,
                                           long[] vibrationPattern) {
        return getNotificationBuilder(notificationName, requestCode, delay, vibrationPattern).build();
    }

    private NotificationCompat.Builder getNotificationBuilder(String notificationName, int requestCode,
                                                              long delay) {
        return getNotificationBuilder(notificationName, requestCode, delay, new long[] {});
    }

    private NotificationCompat.Builder getNotificationBuilder(String notificationName, int requestCode,
                                                              long delay, long[] vibrationPattern) {
        Intent startAppIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses this activity when it is already on top instead of stacking a second
        // copy.
        startAppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode, startAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        // @formatter:off
        builder.setContentTitle("7DTD: " + notificationName)
                .setSmallIcon(R.drawable.ic_symbol7)
                .setColor(ContextCompat.getColor(this, R.color.colorBloodmoon))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        // With an explicit pattern, only sound and lights come from defaults, so the custom
        // vibration is not overridden by the default one.
        if (vibrationPattern.length > 0) {
            builder.setVibrate(vibrationPattern);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        } else {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }

        // @formatter:on

        return builder;
    }

    private void cancelAllAlarms() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Looks each alarm up by its request code, so alarms set before the activity was
        // recreated are cancelled too.
        for (int i = 0; i < mAlarmPendingIntents.length; i++) {
            // PendingIntent matching ignores extras, so a bare intent to NotificationPublisher
            // with the same request code finds the alarm. FLAG_NO_CREATE returns null when none
            // exists, so nothing new is created.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, i,
                    new Intent(this, NotificationPublisher.class), PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
    }

    private void cancelAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification of this app, including the ongoing status one with
        // mPermaNotificationId.
        notificationManager.cancelAll();
    }

    private long getIntervalForBloodMoon() {
        // Blood moons repeat every 7 game days.
        return getIntervalFromDays(7);
    }

    private long getIntervalForAirDrops() {
        // With air drops off (mode 0), this interval is 0.
        return getIntervalFromDays(mSharedPrefs.getAirDropsMode());
    }

    private long getIntervalForSunrise() {
        return getIntervalFromDays(1);
    }

    private long getIntervalForSunset() {
        return getIntervalFromDays(1);
    }

    private long getIntervalFromDays(int days) {
        // Game days × 1440 minutes × real milliseconds per game minute. For example, 7 days at
        // timing 1000 gives 10,080,000 ms.
        return (long) (days * 24 * 60 * mStartTime.getTiming());
    }

    public void changeEventSorting(View view) {
        sortEvents();
    }

    @Override
    public int getDisplayHour() {
        // Gives the hour of the last computed mDisplayTime through one of the implemented listener
        // interfaces.
        return mDisplayTime.getHour();
    }

    @Override
    public int getDisplayMinute() {
        // Gives the minute of the last computed mDisplayTime, paired with getDisplayHour.
        return mDisplayTime.getMinute();
    }

    private void sortEvents() {
        ViewGroup bloodMoon = findViewById(R.id.row_bloodmoon);
        ViewGroup airDrop = findViewById(R.id.rowAirdrop);
        ViewGroup sunset = findViewById(R.id.rowSunset);
        ViewGroup sunrise = findViewById(R.id.rowSunrise);

        // All four rows are expected to share the blood moon row's parent. Removing them and
        // adding them back appends them in a fixed order after any other children of that parent.
        ViewGroup nextEvents = (ViewGroup) bloodMoon.getParent();

        nextEvents.removeView(bloodMoon);
        nextEvents.removeView(airDrop);
        nextEvents.removeView(sunset);
        nextEvents.removeView(sunrise);

        nextEvents.addView(bloodMoon);
        nextEvents.addView(airDrop);
        nextEvents.addView(sunset);
        nextEvents.addView(sunrise);
    }
}
