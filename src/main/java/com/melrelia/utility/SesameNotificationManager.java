/*
 * Schedules at most one parent-tip notification per day and posts it when its alarm fires. A
 * lazily created singleton loads the last-sent time and the opt-in flag from the "com.melrelia"
 * preferences and writes them back on every change. scheduleNotificationForChallenge sets a
 * wake-up alarm 30 minutes ahead, aimed at NotificationAlarmReceiver and carrying the tip title,
 * then records the time. The static fireNotificationForTip builds and posts the notification that
 * opens ParentTipViewActivity. Turning notifications off cancels the alarm and backdates the
 * last-sent time by a day.
 */
package com.melrelia.utility;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melrelia.R;
import com.melrelia.model.Challenge;
import com.melrelia.model.ParentTip;
import com.melrelia.screen.parenttips.ParentTipViewActivity;
import com.evrator.jcube.cGlobal;

import java.util.Date;

public class SesameNotificationManager {

    /**
     * Created on the first call to getSharedInstance and reused afterwards.
     */
    private static SesameNotificationManager sharedInstance;

    // SharedPref Keys
    private final String LAST_SENT_NOTIFICATION_DATE_KEY = "2B_LAST_SENT_NOTIFICATION_DATE_KEY";
    private final String SHOULD_SEND_NOTIFICATIONS_KEY = "2B_SHOULD_SEND_NOTIFICATIONS_KEY";

    // Milliseconds
    private final long ONE_DAY_IN_MILLISECONDS = 86400000;
    private final long THIRTY_MINUTES_IN_MILLISECONDS = 1800000;

    private Date lastSentNotificationDate;
    private boolean shouldSendNotifications;

    private SesameNotificationManager() {
        SharedPreferences prefs = cGlobal.getApplicationContext().getSharedPreferences("com.melrelia", Context.MODE_PRIVATE);

        // -1 marks that no time has been stored yet.
        long lastSentNotificationTime = prefs.getLong(LAST_SENT_NOTIFICATION_DATE_KEY, -1);
        shouldSendNotifications = prefs.getBoolean(SHOULD_SEND_NOTIFICATIONS_KEY, true);

        if (lastSentNotificationTime == -1) {
            long now = System.currentTimeMillis();
            lastSentNotificationTime = now;
            // On first run the time is backdated by exactly one day, so the elapsed time is
            // 86,400,000 ms and the one-day check passes at once.
            lastSentNotificationDate = new Date(lastSentNotificationTime - ONE_DAY_IN_MILLISECONDS);
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean(SHOULD_SEND_NOTIFICATIONS_KEY, shouldSendNotifications);
            e.putLong(LAST_SENT_NOTIFICATION_DATE_KEY, lastSentNotificationDate.getTime());
            e.commit();
        } else {
            lastSentNotificationDate = new Date(lastSentNotificationTime);
        }

    }

    public static SesameNotificationManager getSharedInstance() {

        if (sharedInstance == null) {
            sharedInstance = new SesameNotificationManager();
        }

        return sharedInstance;
    }

    public void setShouldSendNotifications(boolean value) {
        shouldSendNotifications = value;

        SharedPreferences prefs = cGlobal.getApplicationContext().getSharedPreferences("com.melrelia", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(SHOULD_SEND_NOTIFICATIONS_KEY, shouldSendNotifications);

        // Purge alarm
        if (!shouldSendNotifications) {
            AlarmManager alarmManager = (AlarmManager) cGlobal.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // The intent targets the same receiver with request code 0, so it matches the
            // scheduled alarm; the tip extra plays no part in that match.
            alarmManager.cancel(getNotificationIntentForTip(null));

            // Backdating lets a tip be scheduled as soon as notifications are turned back on.
            lastSentNotificationDate = new Date(System.currentTimeMillis() - ONE_DAY_IN_MILLISECONDS);
            e.putLong(LAST_SENT_NOTIFICATION_DATE_KEY, lastSentNotificationDate.getTime());
        }

        // A single commit writes the flag and, when disabling, the backdated time.
        e.commit();
    }

    public boolean getShouldSendNotifications() {
        return shouldSendNotifications;
    }

    public void scheduleNotificationForChallenge(Challenge challenge) {

        // Nothing is scheduled for a null challenge, when notifications are disabled, or within 24
        // hours of the last scheduling.
        if (challenge == null || !shouldSendNotifications || !oneDayHasPassedSinceLastNotification()) {
            return;
        }

        ParentTip tip = ParentTipManager.getSharedInstance().getTipForChallenge(challenge);

        PendingIntent notificationIntent = getNotificationIntentForTip(tip);

        AlarmManager alarmManager = (AlarmManager) cGlobal.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // For example, a call at time T fires at T + 1,800,000 ms.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + THIRTY_MINUTES_IN_MILLISECONDS, notificationIntent);

        // Persist last notification sent date
        lastSentNotificationDate = new Date(System.currentTimeMillis());
        // The stored time is when the tip was scheduled, not when it fires.
        SharedPreferences prefs = cGlobal.getApplicationContext().getSharedPreferences("com.melrelia", Context.MODE_PRIVATE);
        prefs.edit().putLong(LAST_SENT_NOTIFICATION_DATE_KEY, lastSentNotificationDate.getTime()).commit();
    }

    // This will actually send the notification to the device (assuming the user has notifications enabled).
    public static void fireNotificationForTip(Context context, ParentTip tip) {

        // The Intent to go to the Tip on tap.
        Intent intent = new Intent();
        // Uses only the passed context and tip, so it works without the singleton.
        intent.setClass(context, ParentTipViewActivity.class);
        // tip must be non-null, or this throws.
        intent.putExtra(ParentTipViewActivity.TIP_KEY, tip.title);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

        // The notification ui
        int icon = R.drawable.icon;
        CharSequence tickerText = tip.title;
        long when = System.currentTimeMillis();

        CharSequence contentTitle = tip.title;
        CharSequence contentText = tip.content;

        Notification notification = new Notification(icon, tickerText, when);
        notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // With a fixed id, each new tip replaces the previous one.
        final int SEND_TIP_ID = 1001;
        NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.notify(SEND_TIP_ID, notification);
    }

    private PendingIntent getNotificationIntentForTip(ParentTip tip) {
        Intent intent = new Intent(cGlobal.getApplicationContext(), NotificationAlarmReceiver.class);
        if (tip != null) {
            // Only the title is passed on, under "tipTitle".
            intent.putExtra("tipTitle", tip.title);
        }

        return PendingIntent.getBroadcast(cGlobal.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private boolean oneDayHasPassedSinceLastNotification() {
        // For example, scheduling at 10:00 and checking at 09:59 the next day gives 86,340,000 ms,
        // which is under a day, so this returns false.
        long msElapsedSinceLastNotification = (System.currentTimeMillis() - lastSentNotificationDate.getTime());
        return msElapsedSinceLastNotification >= ONE_DAY_IN_MILLISECONDS;
    }
}
