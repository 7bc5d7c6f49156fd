/*
 * Tests the dialogs opened from the main screen: the time picker, the day picker and the speed
 * picker. Each test opens a dialog and idles the main looper so the DialogFragment is actually
 * shown. It then changes the picker, presses OK and checks the screen and stored settings. Helpers
 * from MainScreenTest and RemindersTest seed the state and inspect scheduled alarms.
 */
package de.syrenix.calendar7dtd;

import static de.syrenix.calendar7dtd.MainScreenTest.overview;
import static de.syrenix.calendar7dtd.MainScreenTest.setPref;
import static de.syrenix.calendar7dtd.MainScreenTest.start;
import static de.syrenix.calendar7dtd.MainScreenTest.text;
import static de.syrenix.calendar7dtd.RemindersTest.alarms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.NumberPicker;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * A DialogFragment is shown through a fragment transaction posted to the main looper, so the
     * looper must be idled before the latest dialog exists.
     */
    private static Dialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static NumberPicker picker(Dialog dialog) {
        // Both number-picker dialogs set the picker as the AlertDialog's custom view, which is
        // what this returns.
        return (NumberPicker) shadowOf((AlertDialog) dialog).getView();
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets work posted by the OK handler run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressOnAMinuteButtonSetsTheTime() {
        // Reminders are switched on, so the empty alarm list below shows that the paused clock
        // alone kept any reminder from being set.
        setPref(R.string.pref_key_notifications, true);
        MainActivity activity = start(3, 14, 25).get();

        activity.findViewById(R.id.minutesRewind).performLongClick();
        TimePickerDialog dialog = (TimePickerDialog) shownDialog();
        assertEquals(14, shadowOf(dialog).getHourOfDay());
        assertEquals(25, shadowOf(dialog).getMinute());
        dialog.updateTime(18, 5);
        ok(dialog);

        assertEquals("18:05", text(activity, R.id.time));
        // the clock stays paused, so no reminder is set
        assertTrue(alarms(activity).getScheduledAlarms().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10 * 2500));
        assertEquals("18:05", text(activity, R.id.time));

        // while running, a later hour with a smaller minute is taken as it is
        activity.findViewById(R.id.button_play_pause).performClick();
        // One game minute at the default 2500 ms moves the running clock to 18:06 before the new
        // time is picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        activity.findViewById(R.id.minutesFastForward).performLongClick();
        dialog = (TimePickerDialog) shownDialog();
        dialog.updateTime(19, 0);
        ok(dialog);
        assertEquals("19:00", text(activity, R.id.time));
    }

    @Test
    public void longPressOnADayButtonAndATapOnTheShownDaySetTheDay() {
        MainActivity activity = start(10, 7, 0).get();

        activity.findViewById(R.id.buttonNextDay).performLongClick();
        Dialog dialog = shownDialog();
        // The day picker starts at the shown day.
        assertEquals(10, picker(dialog).getValue());
        picker(dialog).setValue(20);
        ok(dialog);
        assertEquals("Day 20", text(activity, R.id.day));

        // Tapping an overview slot also opens the day picker, preset to the day now shown.
        overview(activity, "nr5").performClick();
        dialog = shownDialog();
        assertEquals(20, picker(dialog).getValue());
        picker(dialog).setValue(5);
        ok(dialog);
        assertEquals("Day 5", text(activity, R.id.day));
    }

    @Test
    public void longPressOnPlayPauseSetsTheGameSpeed() {
        MainActivity activity = start(1, 7, 0).get();
        activity.findViewById(R.id.button_play_pause).performClick();

        activity.findViewById(R.id.button_play_pause).performLongClick();
        Dialog dialog = shownDialog();
        // 2500 ms a game minute is 60 real minutes a game day.
        assertEquals(60, picker(dialog).getValue());
        picker(dialog).setValue(30);
        ok(dialog);
        // 30 real minutes a day converts to 30 * 60000 / 1440 = 1250 ms a game minute, stored as
        // soon as OK is pressed.
        assertEquals(1250, new MySharedPrefs(activity).getTiming(), 0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4 * 1250));
        // Four game minutes at the new speed move 07:00 to 07:04, so the running clock picks up
        // the new timing at once.
        assertEquals("07:04", text(activity, R.id.time));
    }
}
