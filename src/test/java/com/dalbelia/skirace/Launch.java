package com.dalbelia.skirace;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start here, where Robolectric stands in for Android: opens MainActivity as the launcher
 * would, then fires each alarm it set in time order as AlarmManager would, with Android's log on
 * standard output. Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ScheduledAlarm alarm = alarms.getNextScheduledAlarm(); alarm != null; alarm = alarms.getNextScheduledAlarm()) {
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
