/*
 * Drives the opening-hours power mode. A schedule open only on the day after tomorrow must make
 * the app release its screen wake lock and set a wakeup alarm. Once the server has switched the
 * power mode back to always on, that alarm's receiver must start MainActivity in a new task.
 */
package net.pelletro.app.main;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.PowerManager;

import net.pelletro.app.main.helper.schedule.DayOfWeek;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpeningHoursTest {

    @Test
    public void closedScheduleTurnsTheScreenOffUntilTheAlarmAndWakeupStartsTheAppOnceOpen() throws Exception {
        // Open only the day after tomorrow: closed now, a day from both edges, so the wakeup comes in 15 minutes.
        int today = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_WEEK) - 1;
        // Calendar counts days 1 to 7 starting with Sunday, hence the minus one; % 7 wraps, so on
        // a Friday (today 5) the open day is ENUMS[0].
        String openDay = DayOfWeek.ENUMS[(today + 2) % 7].name();
        // From 0 To 1440 spans all 1440 minutes of the open day, so the schedule is closed at
        // every moment of today.
        App.reply("{\"PowerMode\": \"1\", \"Schedule\": {\"HashCode\": 5, \"WeekSchedule\": {\"" + openDay + "\": {\"From\": 0, \"To\": 1440}}}}");
        MainActivity activity = App.exchange(0, "POWER-SAVING-MODE", "OpeningHours");
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);

        // The screen-off alarm replaces the one that the start set for a second later, which is past by now.
        App.runUntil("the wakeup alarm", () -> shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The 5000 ms delta allows for the real time spent in the loop before the alarm was
        // peeked.
        assertEquals(15 * 60 * 1000, alarm.triggerAtTime - System.currentTimeMillis(), 5000);
        // getLatestWakeLock is the last lock taken; not held means it was released for the closed
        // period.
        assertFalse("screen lock released", ShadowPowerManager.getLatestWakeLock().isHeld());

        // PowerMode 0, stored as AlwaysOn, is in place before the alarm fires, so the receiver is
        // expected to start the app.
        App.reply("{\"PowerMode\": \"0\"}");
        App.exchange(0, "POWER-SAVING-MODE", "AlwaysOn");
        // The activity is stopped and earlier starts are cleared, so the next started activity can
        // only come from the receiver.
        App.current.pause().stop();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The receiver class is read from the alarm's PendingIntent and created by reflection,
        // then onReceive is called as the alarm would call it.
        Intent wakeup = shadowOf(alarm.operation).getSavedIntent();
        ((BroadcastReceiver) Class.forName(wakeup.getComponent().getClassName()).newInstance())
                .onReceive(RuntimeEnvironment.getApplication(), wakeup);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
