/*
 * Tests the game clock in two layers: Moment's arithmetic and timing directly, and the running
 * clock through MainActivity's play/pause and minute buttons. Robolectric's main looper advances
 * in virtual time, so posted refreshes run without real waiting, and ShadowSystem supplies the
 * matching current time. Every activity test starts from a paused state stored by
 * MainScreenTest.start.
 */
package de.syrenix.calendar7dtd;

import static de.syrenix.calendar7dtd.MainScreenTest.start;
import static de.syrenix.calendar7dtd.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import android.widget.ImageButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {

    /**
     * Advances the main looper by virtual time and runs every callback due in that span, so a
     * refresh posted for the next minute fires when its delay elapses.
     */
    private static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void differenceIsKeptInDaysHoursAndMinutesAcrossDays() {
        // Day 7 22:00 is 11400 minutes and day 3 10:00 is 4920, leaving 6480 minutes, which is 4
        // days and 12 hours.
        Moment difference = new Moment(7, 22, 0).substractMoment(new Moment(3, 10, 0));
        assertEquals("4 12:00", difference.getDay() + " " + difference.getTimeString());
        assertEquals(4 * 1440 + 12 * 60, difference.toMinutes());

        // Minute 20 minus 50 and hour 9 minus 10 both borrow, leaving less than a whole day.
        Moment borrowed = new Moment(4, 9, 20).substractMoment(new Moment(3, 10, 50));
        assertEquals("0 22:30", borrowed.getDay() + " " + borrowed.getTimeString());
    }

    @Test
    public void runningClockAdvancesByWholeGameMinutesAndPausedClockStandsStill() {
        long now = ShadowSystem.currentTimeMillis();
        Moment running = new Moment(1, 23, 58, 1000);
        // 2.5 game minutes at 1000 ms each have passed since the clock last read 23:58.
        running.setMillis(now - 2500);

        Moment reading = running.getNewMomentFromMillis(now);
        assertEquals("2 00:00", reading.getDay() + " " + reading.getTimeString());
        // The reading's millis sits 500 ms before now and the original's 2500 ms before; both are
        // 500 ms into a minute, so both report the same wait.
        assertEquals(500, reading.getMillisTillNextMinute());
        assertEquals(500, running.getMillisTillNextMinute());

        // No millis is set, so it stays 0 and the clock is paused; 100 s later it still reads
        // 23:58.
        Moment paused = new Moment(1, 23, 58, 1000);
        Moment later = paused.getNewMomentFromMillis(now + 100000);
        assertEquals("1 23:58", later.getDay() + " " + later.getTimeString());
    }

    @Test
    public void finetuningMakesTheClockReadTheTargetNow() {
        long now = ShadowSystem.currentTimeMillis();
        Moment start = new Moment(1, 10, 0, 1000);
        // 60 s of real time have passed since the clock read 10:00.
        start.setMillis(now - 60000);

        double faster = start.finetuneTimingWithMoment(new Moment(1, 11, 1));
        double slower = start.finetuneTimingWithMoment(new Moment(1, 10, 59));
        assertTrue(faster < 1000 && slower > 1000);
        start.setTiming(faster);
        // The fine-tuned timing lands exactly on the target minute, which relies on the small
        // addend in getNewMomentFromMillis.
        assertEquals("11:01", start.getNewMomentFromMillis(now).getTimeString());
        start.setTiming(slower);
        assertEquals("10:59", start.getNewMomentFromMillis(now).getTimeString());
        // A target equal to the start gives no positive span, so the current timing comes back
        // unchanged.
        assertEquals(slower, start.finetuneTimingWithMoment(new Moment(1, 10, 0)), 0);
    }

    @Test
    public void playRunsTheClockAtTheGameSpeedOverADayBoundaryAndPauseStopsIt() {
        // With no saved speed the default of 2500 ms a game minute applies, which the run times
        // below assume.
        MainActivity activity = start(1, 23, 58).get();
        ImageButton playPause = activity.findViewById(R.id.button_play_pause);

        playPause.performClick();
        assertEquals(R.drawable.ic_pause_white_24dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        // Two game minutes of virtual time carry 23:58 past midnight into day 2.
        runFor(2 * 2500);
        assertEquals("Day 2", text(activity, R.id.day));
        assertEquals("00:00", text(activity, R.id.time));
        // the refresh runs on the main thread, whose priority it leaves alone
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()));

        playPause.performClick();
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        // Ten more game minutes while paused leave the display unchanged.
        runFor(10 * 2500);
        assertEquals("00:00", text(activity, R.id.time));
    }

    @Test
    public void minuteButtonsWhilePausedStepOneMinuteWithinTheFirstAndLastDay() {
        // Rewind at day 1 00:00 and fast forward at day 999 23:59 leave the time as it is, so the
        // day range also bounds the minute buttons.
        MainActivity first = start(1, 0, 0).get();
        first.findViewById(R.id.minutesRewind).performClick();
        assertEquals("Day 1 00:00", text(first, R.id.day) + " " + text(first, R.id.time));
        first.findViewById(R.id.minutesFastForward).performClick();
        assertEquals("00:01", text(first, R.id.time));

        MainActivity last = start(999, 23, 59).get();
        last.findViewById(R.id.minutesFastForward).performClick();
        assertEquals("Day 999 23:59", text(last, R.id.day) + " " + text(last, R.id.time));
        last.findViewById(R.id.minutesRewind).performClick();
        assertEquals("23:58", text(last, R.id.time));
    }

    @Test
    public void minuteButtonsWhileRunningFinetuneTheGameSpeed() {
        MainActivity activity = start(3, 12, 0).get();
        activity.findViewById(R.id.button_play_pause).performClick();
        // The extra 1000 ms keeps the check clear of a minute boundary, so the display has settled
        // at 12:10.
        runFor(10 * 2500 + 1000);
        assertEquals("12:10", text(activity, R.id.time));

        // While running, a minute button changes the stored timing so that the clock itself reads
        // one minute later, and reports the change in a toast.
        activity.findViewById(R.id.minutesFastForward).performClick();
        assertEquals("12:11", text(activity, R.id.time));
        assertEquals("faster", ShadowToast.getTextOfLatestToast());
        double faster = new MySharedPrefs(activity).getTiming();
        assertTrue(faster < 2500);

        activity.findViewById(R.id.minutesRewind).performClick();
        assertEquals("12:10", text(activity, R.id.time));
        assertEquals("slower", ShadowToast.getTextOfLatestToast());
        assertTrue(new MySharedPrefs(activity).getTiming() > faster);
        // Fine-tuning leaves the clock running.
        assertFalse(MainActivity.mStartTime.isPaused());
    }
}
