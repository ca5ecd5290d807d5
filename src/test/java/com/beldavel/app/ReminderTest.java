/*
 * Checks the reminder side of Bridge against Robolectric's AlarmManager, its notification manager
 * and the shared preferences named cs. Settings are saved under short keys: h, m and on for the
 * daily sit, wh, wm and won for worry time, and sa for the group sit time. Each alarm's broadcast
 * intent carries a kind extra k (0, 1 or 2), which alarmOfKind uses to tell the alarms apart. fire
 * hands an alarm's saved intent straight to ReminderReceiver and reads back the notification under
 * ids 1, 2 or 3, and the boot test checks that the receiver rebuilds alarms from the saved
 * settings.
 */
package com.beldavel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ReminderTest extends App {
    private AlarmManager am;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        am = act.getSystemService(AlarmManager.class);
        prefs = act.getSharedPreferences("cs", Context.MODE_PRIVATE);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(am).getScheduledAlarms();
    }

    /**
     * Throws instead of returning null, so a missing alarm fails with its kind named; -1 is the
     * fallback when the intent has no k extra.
     */
    private ScheduledAlarm alarmOfKind(int kind) {
        for (ScheduledAlarm a : alarms()) {
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("k", -1) == kind) return a;
        }
        throw new AssertionError("no alarm of kind " + kind);
    }

    // Hands the alarm's broadcast to the receiver, as the device does when it goes off.
    private Notification fire(ScheduledAlarm a, int id) {
        new ReminderReceiver().onReceive(act, shadowOf(a.operation).getSavedIntent());
        return shadowOf(act.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static void assertShown(Notification n, String title, String text) {
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        if (text != null) assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_enso, n.getSmallIcon().getResId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    /**
     * A daily alarm must wake the device, repeat every INTERVAL_DAY, and first fire within the
     * next 24 hours at the exact hour and minute with zero seconds; for example, 07:00 set at
     * 08:00 first fires at 07:00 tomorrow.
     */
    private static void assertDaily(ScheduledAlarm a, int hour, int minute) {
        long now = System.currentTimeMillis();
        assertEquals(AlarmManager.RTC_WAKEUP, a.type);
        assertEquals(AlarmManager.INTERVAL_DAY, a.interval);
        assertTrue(a.triggerAtTime > now && a.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(a.triggerAtTime);
        assertEquals(hour, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, c.get(Calendar.MINUTE));
        assertEquals(0, c.get(Calendar.SECOND));
    }

    @Test
    public void dailyReminderIsSetFiredAndCancelled() {
        // Two minutes ago has passed today, so the first firing is tomorrow.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -2);
        // Hour and minute come from the shifted calendar, so just after midnight they roll back
        // across the day boundary (00:01 becomes 23:59) and the test still holds.
        int h = past.get(Calendar.HOUR_OF_DAY), m = past.get(Calendar.MINUTE);
        bridge.setReminder(h, m, true);
        assertEquals(h, prefs.getInt("h", -1));
        assertEquals(m, prefs.getInt("m", -1));
        assertTrue(prefs.getBoolean("on", false));
        assertEquals(1, alarms().size());
        assertDaily(alarms().get(0), h, m);
        // Turning a reminder on also asks for POST_NOTIFICATIONS, the run-time permission that
        // posting notifications needs.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(act).getLastRequestedPermission().requestedPermissions);
        assertShown(fire(alarms().get(0), 1), "Time to sit", null);

        // Turning it off saves on as false and cancels the alarm; the saved hour and minute are
        // not checked here.
        bridge.setReminder(h, m, false);
        assertFalse(prefs.getBoolean("on", true));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void worryReminderKeepsItsOwnSettingsAndAlarm() {
        bridge.setReminder(7, 0, true);
        bridge.setWorryReminder(21, 30, true);
        assertEquals(21, prefs.getInt("wh", -1));
        assertEquals(30, prefs.getInt("wm", -1));
        assertTrue(prefs.getBoolean("won", false));
        assertEquals(7, prefs.getInt("h", -1));
        // The worry reminder adds a second alarm instead of replacing the daily one, and
        // cancelling it leaves the kind 0 alarm as it was.
        assertEquals(2, alarms().size());
        assertDaily(alarmOfKind(1), 21, 30);
        assertShown(fire(alarmOfKind(1), 2), "Worry time", null);

        bridge.setWorryReminder(21, 30, false);
        assertEquals(1, alarms().size());
        assertDaily(alarmOfKind(0), 7, 0);
    }

    @Test
    public void groupSitFiresOnceAtItsTime() {
        long at = System.currentTimeMillis() + 3600000L;
        bridge.setSitAlarm(String.valueOf(at), "Circle", "We sit together at six.");
        // A time that is not a number is ignored: the count stays at one and the earlier Circle
        // alarm is the one still scheduled.
        bridge.setSitAlarm("soon", "Other", "Other text");
        assertEquals(1, alarms().size());
        ScheduledAlarm a = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, a.type);
        assertEquals(at, a.triggerAtTime);
        // An interval of 0 marks a one-shot alarm, unlike the repeating daily ones.
        assertEquals(0, a.interval);
        assertShown(fire(a, 3), "Circle", "We sit together at six.");

        long past = System.currentTimeMillis() - 60000L;
        // A time already past is still saved under sa but schedules nothing, and the earlier sit
        // alarm is cancelled, so each call replaces the last one rather than adding to it.
        bridge.setSitAlarm(String.valueOf(past), "Circle", "Too late");
        assertEquals(past, prefs.getLong("sa", 0));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void testReminderNotifiesAtOnce() {
        // testReminder posts the daily notification under id 1 at once, with no alarm, and with
        // its fixed body text.
        bridge.testReminder();
        assertShown(shadowOf(act.getSystemService(NotificationManager.class)).getNotification(1),
                "Time to sit", "A few quiet minutes are waiting for you in Clear Seeing.");
    }

    @Test
    public void bootRearmsWhatIsOnAndStillAhead() {
        long at = System.currentTimeMillis() + 3600000L;
        bridge.setReminder(6, 45, true);
        // The worry reminder is saved as off, so boot must skip it and only the daily and sit
        // alarms come back.
        bridge.setWorryReminder(20, 0, false);
        bridge.setSitAlarm(String.valueOf(at), "Circle", "Soon");
        // A reboot clears every alarm, then the system broadcasts that boot has completed.
        for (ScheduledAlarm a : alarms()) am.cancel(a.operation);
        act.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarms().size());
        assertDaily(alarmOfKind(0), 6, 45);
        assertEquals(at, alarmOfKind(2).triggerAtTime);

        // Moving the saved sit time one second into the past makes boot skip it, leaving only the
        // daily alarm; calling onReceive directly avoids the broadcast and looper round trip.
        prefs.edit().putLong("sa", System.currentTimeMillis() - 1000L).apply();
        for (ScheduledAlarm a : alarms()) am.cancel(a.operation);
        new ReminderReceiver().onReceive(act, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, alarms().size());
        assertDaily(alarmOfKind(0), 6, 45);
    }
}
