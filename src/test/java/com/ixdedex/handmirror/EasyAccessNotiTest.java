/*
 * Checks the daily alarms of EasyAccessNoti: registerAll schedules them with AlarmManager and
 * records each in its own preferences file, unregisterAll cancels them and empties that file, and
 * a fired alarm handled while notifications are off posts nothing.
 */
package com.ixdedex.handmirror;

import static com.ixdedex.handmirror.MirrorTestSupport.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EasyAccessNotiTest {
    @Test
    public void registersSixDailyAlarmsAndCancelsThem() {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        EasyAccessNoti.registerAll(app());
        // Six alarms and six preference entries are expected, one entry per alarm; only the first
        // alarm's interval is checked, at one day.
        assertEquals(6, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getScheduledAlarms().get(0).getIntervalMs());
        assertEquals(6, app().getSharedPreferences(EasyAccessNoti.PREFS_NAME, 0).getAll().size());

        EasyAccessNoti.unregisterAll(app());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(app().getSharedPreferences(EasyAccessNoti.PREFS_NAME, 0).getAll().isEmpty());
    }

    @Test
    public void firedAlarmPostsNothingWhileNotificationsAreOffAndStaysCancellable() {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        EasyAccessNoti.registerAll(app());
        // Calls onReceive directly with an intent whose action is "0", as an alarm delivery would
        // arrive.
        new EasyAccessNoti().onReceive(app(), new Intent(app(), EasyAccessNoti.class).setAction("0"));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        // the fired alarm keeps repeating, so unregistering still finds and cancels it
        EasyAccessNoti.unregisterAll(app());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }
}
