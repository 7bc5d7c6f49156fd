/*
 * Tests the main screen as it opens from a stored game state: the day, time and event lines, the
 * week overview and the day buttons. It also checks that state survives lifecycle changes and that
 * the event rows can be put back in order. The static helpers here are shared with the other test
 * classes to seed state, set preferences and read views. State is always written to preferences
 * before the activity is built, since the activity reads it during setup.
 */
package de.syrenix.calendar7dtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Stores a paused game state as onPause does, then opens the main screen.
     */
    static ActivityController<MainActivity> start(int day, int hour, int minute) {
        Application app = RuntimeEnvironment.getApplication();
        // The game state goes into the named preference file, apart from the default preferences
        // MySharedPrefs reads. commit writes synchronously, so the activity sees the values.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.key_day), day)
                .putInt(app.getString(R.string.key_hour), hour)
                .putInt(app.getString(R.string.key_minute), minute)
                .commit();
        // setup runs create, start, postCreate, resume and visible, so the screen is fully shown
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void setPref(int keyId, Object value) {
        Application app = RuntimeEnvironment.getApplication();
        String key = app.getString(keyId);
        // Booleans are stored as booleans; anything else is cast to String, because list
        // preferences hold strings that MySharedPrefs parses.
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static View overview(Activity activity, String name) {
        // Finds overview views by resource name, such as nr0 to nr6 and day0 to day6, so tests can
        // address them by index.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void opensWithTheStoredDayAndTimeAndTheNextEvents() {
        MainActivity activity = start(14, 21, 30).get();

        assertEquals("Day 14", text(activity, R.id.day));
        assertEquals("21:30", text(activity, R.id.time));
        // At day 14 21:30 the blood moon and sunset are both expected 30 game minutes away and
        // sunrise 6.5 hours away. The blood moon line should also be red and the sunrise line in
        // the secondary colour.
        assertEquals("Blood moon in 00:30", text(activity, R.id.bloodmoon));
        assertEquals("Airdrop in 2 days", text(activity, R.id.airdrop));
        assertEquals("Sunset in 00:30", text(activity, R.id.dusk));
        assertEquals("Sunrise in 06:30", text(activity, R.id.dawn));
        assertEquals(10050, ((ProgressBar) activity.findViewById(R.id.progressBarBloodMoon)).getProgress());
        int red = ContextCompat.getColor(activity, R.color.colorBloodmoon);
        assertEquals(red, ((TextView) activity.findViewById(R.id.bloodmoon)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, android.R.color.secondary_text_dark),
                ((TextView) activity.findViewById(R.id.dawn)).getCurrentTextColor());
    }

    @Test
    public void aBloodMoonMoreThanADayAwayCountsCalendarDays() {
        MainActivity activity = start(5, 23, 0).get();

        // Beyond a day the line counts calendar days, so from day 5 it reads 2 days even late in
        // the evening.
        assertEquals("Blood moon in 2 days", text(activity, R.id.bloodmoon));
    }

    @Test
    public void theStateIsKeptAcrossPauseResumeAndRecreate() {
        ActivityController<MainActivity> controller = start(5, 10, 15);
        // The next-day button moves day 5 to day 6; the checks below need that to survive pause
        // and resume, recreation, and a fresh activity.
        controller.get().findViewById(R.id.buttonNextDay).performClick();

        controller.pause().resume();
        assertEquals("Day 6", text(controller.get(), R.id.day));
        controller.recreate();
        assertEquals("Day 6", text(controller.get(), R.id.day));
        assertEquals("10:15", text(controller.get(), R.id.time));
        controller.pause().stop().destroy();
        // A new activity built after destroy can show day 6 only from what was saved on the way
        // out.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Day 6", text(next, R.id.day));
    }

    @Test
    public void dayButtonsStepTheDayWithinDayMinAndDayMax() {
        MainActivity first = start(1, 7, 0).get();
        first.findViewById(R.id.buttonPrevDay).performClick();
        assertEquals("Day 1", text(first, R.id.day));
        first.findViewById(R.id.buttonNextDay).performClick();
        assertEquals("Day 2", text(first, R.id.day));

        MainActivity last = start(999, 7, 0).get();
        last.findViewById(R.id.buttonNextDay).performClick();
        assertEquals("Day 999", text(last, R.id.day));
        last.findViewById(R.id.buttonPrevDay).performClick();
        assertEquals("Day 998", text(last, R.id.day));
    }

    @Test
    public void overviewShowsTheWeekMarksBloodMoonAndAirdropsAndJumpsToATappedDay() {
        MainActivity activity = start(10, 7, 0).get();

        // For day 10 the overview shows days 8 to 14, so slot i holds day 8 + i.
        for (int i = 0; i < 7; i++) {
            assertEquals(String.valueOf(8 + i), ((TextView) overview(activity, "nr" + i)).getText());
        }
        // Slot 6 is day 14 with the blood moon border, and slot 2 is day 10, the shown day, with
        // the active border.
        ImageView bloodMoonDay = (ImageView) overview(activity, "day6");
        assertEquals(R.drawable.border_bloodmoon, shadowOf(bloodMoonDay.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.border_active,
                shadowOf(((ImageView) overview(activity, "day2")).getBackground()).getCreatedFromResId());
        // Slots 2 and 5, days 10 and 13, carry an image and slot 3, day 11, does not.
        assertNotNull(((ImageView) overview(activity, "day2")).getDrawable());
        assertNotNull(((ImageView) overview(activity, "day5")).getDrawable());
        assertNull(((ImageView) overview(activity, "day3")).getDrawable());

        // Slot 4 is day 12.
        overview(activity, "nr4").performClick();
        assertEquals("Day 12", text(activity, R.id.day));
    }

    @Test
    public void tappingTheHeadingPutsTheEventRowsBackInOrder() {
        MainActivity activity = start(1, 7, 0).get();
        View bloodMoonRow = activity.findViewById(R.id.row_bloodmoon);
        ViewGroup events = (ViewGroup) bloodMoonRow.getParent();
        // Moving the blood moon row to the end breaks the order the tap must restore.
        events.removeView(bloodMoonRow);
        events.addView(bloodMoonRow);

        // Child 0 is the heading, and the four rows are expected back right after it.
        events.getChildAt(0).performClick();

        int[] order = {R.id.row_bloodmoon, R.id.rowAirdrop, R.id.rowSunset, R.id.rowSunrise};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], events.getChildAt(i + 1).getId());
        }
    }
}
