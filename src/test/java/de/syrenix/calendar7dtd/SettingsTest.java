/*
 * Checks that the app and game settings reach the main screen. Preferences are changed either
 * through a settings fragment opened from the toolbar menu or directly with setPref. The main
 * activity is then paused and resumed, so it applies them before the view checks. openFromMenu
 * drives the menu, takes the Intent Robolectric recorded and builds that settings activity from
 * it. The remaining tests cover event rows, overview mode and orientation, the keep-awake window
 * flag and the reminder switch read through MySharedPrefs.
 */
package de.syrenix.calendar7dtd;

import static de.syrenix.calendar7dtd.MainScreenTest.overview;
import static de.syrenix.calendar7dtd.MainScreenTest.setPref;
import static de.syrenix.calendar7dtd.MainScreenTest.start;
import static de.syrenix.calendar7dtd.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Picks the menu item on the main screen's toolbar and opens the screen it starts.
     */
    private static PreferenceFragment openFromMenu(MainActivity activity, int itemId,
                                                   Class<? extends SettingsActivity> screen) {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        // Robolectric records started activities rather than showing them, so the Intent is taken
        // from the shadow and its target class checked before the screen is built by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(screen, intent).setup().get();
        // The preference fragment is looked up in the content container, so each settings screen
        // must place it there.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void theAppSettingsOpenFromTheMenuAndAChangeShowsOnReturn() {
        ActivityController<MainActivity> main = start(1, 7, 0);

        PreferenceFragment settings = openFromMenu(main.get(), R.id.action_settings, SettingsActivity.class);
        ListPreference showOverview = (ListPreference) settings.findPreference(
                main.get().getString(R.string.pref_key_show_overview));
        // Value "0" for the show-overview list hides the overview module, as the GONE check below
        // expects.
        showOverview.setValue("0");
        // Pausing and resuming acts as the return from the settings screen; the main screen
        // applies the changed value on resume.
        main.pause().resume();

        assertEquals(View.GONE, main.get().findViewById(R.id.moduleOverview).getVisibility());
    }

    @Test
    public void theGameSettingsOpenFromTheMenuAndAChangeShowsOnReturn() {
        ActivityController<MainActivity> main = start(1, 7, 0);
        // Baseline at day 1 07:00, taken before the game settings change.
        assertEquals("Sunrise in 21:00", text(main.get(), R.id.dawn));

        // Airdrops are set to "0" and daylight length to "12". After resume the airdrop row is
        // gone, and the sunrise countdown at 07:00 drops from 21:00 to 03:00.
        PreferenceFragment settings = openFromMenu(main.get(), R.id.action_7dtd_settings,
                Settings7dtdActivity.class);
        ((ListPreference) settings.findPreference(main.get().getString(R.string.pref_key_airdrops))).setValue("0");
        ((ListPreference) settings.findPreference(main.get().getString(R.string.pref_key_daylight_length)))
                .setValue("12");
        main.pause().resume();

        assertEquals(View.GONE, main.get().findViewById(R.id.rowAirdrop).getVisibility());
        assertEquals("Sunrise in 03:00", text(main.get(), R.id.dawn));
        // After the change, none of the seven overview day images has a drawable.
        for (int i = 0; i < 7; i++) {
            assertNull(((ImageView) overview(main.get(), "day" + i)).getDrawable());
        }
    }

    @Test
    public void eachEventRowHidesByItsPreference() {
        // keys and rows are parallel arrays: the preference at index i must hide the row at the
        // same index.
        int[] keys = {R.string.pref_key_show_bloodmoon, R.string.pref_key_show_airdrops,
                R.string.pref_key_show_dusk, R.string.pref_key_show_dawn};
        int[] rows = {R.id.row_bloodmoon, R.id.rowAirdrop, R.id.rowSunset, R.id.rowSunrise};
        ActivityController<MainActivity> main = start(1, 7, 0);
        // Preferences are not reset between steps, so earlier rows stay hidden and each step
        // checks only the row just switched off.
        for (int i = 0; i < keys.length; i++) {
            setPref(keys[i], false);
            main.pause().resume();
            assertEquals(View.GONE, main.get().findViewById(rows[i]).getVisibility());
        }
    }

    @Test
    public void overviewInModeOneStartsAtTheShownDayAndShowsInPortrait() {
        // Mode "1" is set before start so the first layout already uses it.
        setPref(R.string.pref_key_overview_mode, "1");
        MainActivity activity = start(10, 7, 0).get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.moduleOverview).getVisibility());
        // With day 10 shown, the first overview cell nr0 reads 10.
        assertEquals("10", ((TextView) overview(activity, "nr0")).getText());
    }

    @Test
    @Config(qualifiers = "land")
    public void overviewHidesInLandscapeOnlyWhenSetSo() {
        ActivityController<MainActivity> main = start(1, 7, 0);
        assertEquals(View.GONE, main.get().findViewById(R.id.moduleOverview).getVisibility());

        setPref(R.string.pref_key_show_overview, "2");
        main.pause().resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.moduleOverview).getVisibility());
    }

    @Test
    public void keepScreenAwakeSetsTheWindowFlag() {
        ActivityController<MainActivity> main = start(1, 7, 0);
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The flag is off by default and only appears after the preference is on and the screen
        // resumes.
        assertFalse(shadowOf(main.get().getWindow()).getFlag(flag));

        setPref(R.string.pref_key_keep_screen_awake, true);
        main.pause().resume();
        assertTrue(shadowOf(main.get().getWindow()).getFlag(flag));
    }

    @Test
    public void aReminderIsActiveOnlyWithTheRemindersSwitchOn() {
        // The same MySharedPrefs instance must follow later setPref calls, since it is built once
        // before them.
        MySharedPrefs prefs = new MySharedPrefs(start(1, 7, 0).get());
        assertFalse(prefs.isBloodMoonNotificationActive());

        setPref(R.string.pref_key_notifications, true);
        // The bloodmoon reminder is active only while both the master switch and its own switch
        // are on; turning off its own switch alone makes it inactive.
        assertTrue(prefs.isBloodMoonNotificationActive());
        setPref(R.string.pref_key_notification_bloodmoon, false);
        assertFalse(prefs.isBloodMoonNotificationActive());
    }
}
