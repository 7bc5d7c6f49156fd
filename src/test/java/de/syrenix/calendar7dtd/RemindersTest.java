/*
 * Checks the reminder path under Robolectric. With the notifications preference on, pressing
 * play/pause on a main screen started at a given day and time schedules one alarm per event.
 * Delivering an alarm then posts a notification and schedules it again. Alarm delays are measured
 * against SystemClock.elapsedRealtime, which idling the main looper moves forward. The second test
 * covers the ongoing notification after a rotation, and checks that a second press clears every
 * alarm and notification.
 */
package de.syrenix.calendar7dtd;

import static de.syrenix.calendar7dtd.MainScreenTest.setPref;
import static de.syrenix.calendar7dtd.MainScreenTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * The scheduled alarms by request code, each as its delay from now.
     */
    private static Map<Integer, Long> alarmDelays(Context context) {
        // Keyed by request code, so each event needs its own code; a repeated code would keep only
        // the last alarm and fail the size check of four.
        Map<Integer, Long> delays = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(context).getScheduledAlarms()) {
            // The delay is the trigger time minus the current elapsed clock, so it shrinks as the
            // looper is idled forward.
            delays.put(shadowOf(alarm.operation).getRequestCode(),
                    alarm.triggerAtTime - SystemClock.elapsedRealtime());
        }
        return delays;
    }

    static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowNotificationManager notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void startingTheClockSetsAnAlarmPerEventThatFiresAndRearms() throws Exception {
        setPref(R.string.pref_key_notifications, true);
        MainActivity activity = start(1, 7, 0).get();
        activity.findViewById(R.id.button_play_pause).performClick();

        // an hour (60 game minutes) before each event, at 2500 ms a game minute
        Map<Integer, Long> delays = alarmDelays(activity);
        assertEquals(4, delays.size());
        // Worked: from day 1 07:00, six days plus fourteen hours is (8640 + 840) game minutes ×
        // 2500 = 23,700,000 ms.
        assertEquals((6 * 1440 + 14 * 60) * 2500L, (long) delays.get(MainActivity.REQUEST_CODE_BLOODMOON));
        assertEquals((3 * 1440 + 4 * 60) * 2500L, (long) delays.get(MainActivity.REQUEST_CODE_AIRDROP));
        assertEquals(14 * 60 * 2500L, (long) delays.get(MainActivity.REQUEST_CODE_SUNSET));
        assertEquals(20 * 60 * 2500L, (long) delays.get(MainActivity.REQUEST_CODE_SUNRISE));

        // The sunset PendingIntent is found by request code so it can be sent by hand once time
        // reaches its trigger.
        PendingIntent sunset = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(activity).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == MainActivity.REQUEST_CODE_SUNSET) {
                sunset = alarm.operation;
            }
        }
        // Advancing by exactly the sunset delay, 840 × 2500 = 2,100,000 ms, then sending and
        // idling lets the receiver post the reminder and re-arm before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14 * 60 * 2500L));
        sunset.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("7DTD: Sunset in 01:00", title(notifications(activity).getNotification(1)));
        // The re-armed sunset alarm lies one game day ahead: 1440 × 2500 = 3,600,000 ms.
        assertEquals(1440 * 2500L, (long) alarmDelays(activity).get(MainActivity.REQUEST_CODE_SUNSET));
    }

    @Test
    public void theOngoingNotificationFollowsTheClockAndStoppingRemovesEverything() {
        setPref(R.string.pref_key_notifications, true);
        ActivityController<MainActivity> controller = start(1, 21, 30);
        controller.get().findViewById(R.id.button_play_pause).performClick();

        // the alarms set before a rotation are still the ones that stopping cancels
        controller.recreate();
        MainActivity activity = controller.get();
        // One game minute of 2500 ms moves the clock from 21:30 to 21:31, leaving 29 minutes to
        // sunset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Notification ongoing = notifications(activity).getNotification(MainActivity.mPermaNotificationId);
        assertEquals("Sunset in 00:29", title(ongoing));
        assertEquals("21:31 (Day 1)", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        activity.findViewById(R.id.button_play_pause).performClick();
        // A second press stops the clock, and the alarm list and notification count must both be
        // empty.
        assertTrue(alarms(activity).getScheduledAlarms().isEmpty());
        assertEquals(0, notifications(activity).size());
    }
}
