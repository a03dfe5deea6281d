/*
 * Robolectric tests drive MyReceiver through its static add, add1 and cancelAll calls or through
 * onReceive with a hand-built Intent, then inspect the shadowed AlarmManager and
 * NotificationManager. Each alarm's PendingIntent request code serves as its slot number, which
 * selects the day offset it should ring on. assertRings turns a trigger time into tenths of an
 * hour past 19:00 on a given day counted from MyReceiver.todayZero(). The SDK test changes
 * Build.VERSION.SDK_INT and restores it in a finally block.
 */
package com.dalbelia.skirace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {
    /**
     * One hour is 3,600,000 ms, so a tenth of an hour is 6 minutes.
     */
    private static final long TENTH_OF_HOUR = 360000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** The alarm rings on the given day from todayZero, at 19:00 plus fromTenth to toTenth tenths of an hour. */
    private static void assertRings(ScheduledAlarm alarm, int day, int fromTenth, int toTenth) {
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        // Removes whole days, leaving milliseconds since midnight; for example, 19:30 on that day
        // leaves 195 tenths.
        long tenths = alarm.triggerAtTime - MyReceiver.todayZero() - day * 240 * TENTH_OF_HOUR;
        assertEquals(0, tenths % TENTH_OF_HOUR);
        // With fromTenth 0 and toTenth 9, the allowed range is 190 to 199 tenths, which is 19:00
        // to 19:54.
        assertTrue(tenths / TENTH_OF_HOUR >= 190 + fromTenth && tenths / TENTH_OF_HOUR <= 190 + toTenth);
    }

    @Test
    public void openingTheAppClearsRemindersAndSchedulesSixEvenings() {
        // Posts a reminder first, so the zero-notification check below shows that launching
        // removed it.
        new MyReceiver().onReceive(app, new Intent());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Starts the activity through the package's launch intent, the same way the launcher does.
        Robolectric.buildActivity(MainActivity.class, launch).setup();

        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(0, notifications.size());
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(6, scheduled.size());
        // Request codes 1 to 6 index this array after subtracting 1; for example, code 4 reads
        // days[3], three days from today.
        int[] days = {0, 1, 2, 3, 6, 13};
        for (ScheduledAlarm alarm : scheduled) {
            assertRings(alarm, days[shadowOf(alarm.operation).getRequestCode() - 1], 0, 9);
        }
    }

    @Test
    public void add1SetsSlotZeroAtTheHourAndMovesAllForTomorrow() {
        // Indexed by the request code itself: slot 0 and slot 1 ring today, and slots 2 to 5 ring
        // on days 1, 2, 3 and 6.
        int[] days = {0, 0, 1, 2, 3, 6};
        for (int tomorrow = 0; tomorrow <= 1; tomorrow++) {
            MyReceiver.add1(app, tomorrow == 1, 5);
            List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
            // The second add1 call leaves six alarms, so it replaces the first call's alarms
            // instead of adding to them.
            assertEquals(6, scheduled.size());
            for (ScheduledAlarm alarm : scheduled) {
                int slot = shadowOf(alarm.operation).getRequestCode();
                // Slot 0 must ring at exactly 19:30, which is 5 tenths. The other slots may ring
                // anywhere from 19:00 to 19:54, shifted one day when tomorrow is 1.
                assertRings(alarm, tomorrow + days[slot], slot == 0 ? 5 : 0, slot == 0 ? 5 : 9);
            }
        }
    }

    @Test
    public void firedAlarmPostsTheReminder() throws Exception {
        MyReceiver.add(app);
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        alarm.operation.send();
        // Sending the PendingIntent only queues the broadcast; idling the main looper delivers it
        // to MyReceiver.
        shadowOf(Looper.getMainLooper()).idle();

        // The reminder's notification id is the alarm intent's "id" extra.
        Notification reminder = notifications.getNotification(shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1));
        assertEquals("my_channel_01", reminder.getChannelId());
        assertEquals(app.getString(R.string.app_name), reminder.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(Arrays.asList(MyReceiver.text).contains(reminder.extras.getString(Notification.EXTRA_TEXT)));
        assertEquals(R.drawable.app_icon_mipmap, reminder.getSmallIcon().getResId());
        assertNotNull(reminder.getLargeIcon());
        ShadowPendingIntent tap = shadowOf(reminder.contentIntent);
        assertTrue(tap.isActivityIntent());
        assertEquals(MainActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void remindersBeforeOreoGoThroughNotificationCompatAndBeforeLollipopUseOneIcon() {
        // Kept so the finally block can restore the real level for the tests that follow.
        int sdk = Build.VERSION.SDK_INT;
        try {
            // N_MR1 is API 25, one level below Oreo, so the reminder is built without a channel.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
            new MyReceiver().onReceive(app, new Intent().putExtra("id", 2));
            Notification compat = notifications.getNotification(2);
            assertNull(compat.getChannelId());
            assertEquals(app.getString(R.string.app_name), compat.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(R.drawable.app_icon_mipmap, compat.icon);
            assertNotNull(compat.getLargeIcon());

            // KITKAT is API 19, before Lollipop's API 21.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
            new MyReceiver().onReceive(app, new Intent());
            // With no "id" extra, the reminder is posted under id 0.
            Notification old = notifications.getNotification(0);
            assertEquals(R.drawable.app_icon, old.icon);
            assertNull(old.getLargeIcon());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void cancelAllRemovesEveryAlarmAndReminder() {
        MyReceiver.add(app);
        MyReceiver.add1(app, false, 5);
        new MyReceiver().onReceive(app, new Intent());
        // add schedules slots 1 to 6. add1 replaces slots 1 to 5 and adds slot 0, which makes 7
        // alarms, and onReceive has also posted one reminder.
        assertEquals(7, alarms.getScheduledAlarms().size());

        MyReceiver.cancelAll(app);

        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, notifications.size());
    }
}
