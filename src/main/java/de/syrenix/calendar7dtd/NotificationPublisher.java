/*
 * Runs when a reminder alarm fires: takes the prepared Notification out of the intent extras and
 * posts it under the id the intent carries. On KitKat and later it then sets the same intent again
 * for the interval in milliseconds after now, on the elapsed-realtime clock. This keeps a series
 * of reminders going one alarm at a time.
 */
package de.syrenix.calendar7dtd;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/**
 * Receives the reminder alarms that MainActivity.scheduleNotification sets: posts the
 * notification and, from KitKat on, where alarms do not repeat, sets the next one an interval
 * later.
 */
public class NotificationPublisher extends BroadcastReceiver {

    /**
     * These extra keys must match the ones the sender puts into the intent, or the lookups fall
     * back to their defaults.
     */
    private static final String NOTIFICATION_ID = "de.exampledev.calendar7dtd_notification-id";
    private static final String NOTIFICATION = "de.exampledev.calendar7dtd_notification";
    private static final String REQUEST_CODE = "de.exampledev.calendar7dtd_requestCode";
    private static final String INTERVAL = "de.exampledev.calendar7dtd_interval";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        notificationManager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The stored request code, the same intent and FLAG_UPDATE_CURRENT give a
            // PendingIntent equal to the one the sender registered. The new alarm therefore
            // replaces that one rather than adding a second.
            PendingIntent next = PendingIntent.getBroadcast(context,
                    intent.getIntExtra(REQUEST_CODE, 0), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so changes to the
            // wall clock do not move the alarm.
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + intent.getLongExtra(INTERVAL, 0), next);
        }
    }
}
