/*
 * Schedules and shows three kinds of notification: kind 0 is a daily sit reminder, kind 1 a daily
 * worry reminder, and kind 2 a one-shot group sit at a set time. The schedule methods save their
 * settings in the "cs" preferences and set an alarm whose broadcast returns here. onReceive then
 * posts the notification for the kind held in the k extra. After a reboot, the same saved settings
 * rearm each alarm.
 */
package com.beldavel.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

public class ReminderReceiver extends BroadcastReceiver {

    private static String key(int kind, String base) {
        // Kind 0 uses the plain keys h, m and on, and kind 1 prefixes them with w, so the two
        // daily reminders keep separate settings.
        return kind == 0 ? base : "w" + base;
    }

    public static void notifyKind(Context ctx, int kind) {
        String title = kind == 0 ? "Time to sit" : "Worry time";
        String text = kind == 0
                ? "A few quiet minutes are waiting for you in Clear Seeing."
                : "Fifteen minutes to go through the worries you set aside today.";
        notifyText(ctx, kind, title, text);
    }

    public static void notifyNow(Context ctx) {
        notifyKind(ctx, 0);
    }

    // notification for the saved group sit
    public static void notifySit(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("cs", Context.MODE_PRIVATE);
        // The title and text come from the last scheduleSit, with fixed fallbacks if nothing was
        // saved.
        notifyText(ctx, 2, p.getString("st", "Group sit soon"),
                p.getString("sx", "Open Clear Seeing to join your circle."));
    }

    public static void notifyText(Context ctx, int kind, String title, String text) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel("cs_reminder", "Reminders", NotificationManager.IMPORTANCE_DEFAULT);
            // Channels are required from API 26. Calling this on every notification just registers
            // the same channel id again.
            nm.createNotificationChannel(ch);
            b = new Notification.Builder(ctx, "cs_reminder");
        } else {
            b = new Notification.Builder(ctx);
        }
        int icon = ctx.getResources().getIdentifier("ic_stat_enso", "drawable", ctx.getPackageName());
        b.setSmallIcon(icon);
        b.setContentTitle(title);
        b.setContentText(text);
        b.setAutoCancel(true);
        Intent open = new Intent(ctx, MainActivity.class);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Using kind as the request code keeps one content PendingIntent per kind, and each one
        // opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(ctx, kind, open, flags);
        b.setContentIntent(pi);
        // The ids are 1, 2 and 3, so a new notification replaces only the earlier one of its own
        // kind.
        int id = kind + 1;
        nm.notify(id, b.build());
    }

    private static void rearm(Context ctx, int kind) {
        SharedPreferences p = ctx.getSharedPreferences("cs", Context.MODE_PRIVATE);
        boolean on = p.getBoolean(key(kind, "on"), false);
        // scheduleKind always writes h, m and on together, so an enabled reminder comes back at
        // its saved time.
        if (on) scheduleKind(ctx, kind, p.getInt(key(kind, "h"), 8), p.getInt(key(kind, "m"), 0), true);
    }

    // re-arm the circle-sit notification from the saved at-time, only if still ahead
    private static void rearmSit(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("cs", Context.MODE_PRIVATE);
        // A missing or past at-time makes scheduleSit cancel and skip, so no stale sit fires after
        // a boot.
        scheduleSit(ctx, p.getLong("sa", 0), p.getString("st", ""), p.getString("sx", ""));
    }

    public static void schedule(Context ctx, int hour, int minute, boolean on) {
        scheduleKind(ctx, 0, hour, minute, on);
    }

    public static void scheduleKind(Context ctx, int kind, int hour, int minute, boolean on) {
        SharedPreferences p = ctx.getSharedPreferences("cs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = p.edit();
        // The settings are saved even when the reminder is turned off, so a reboot leaves a
        // disabled reminder off.
        ed.putInt(key(kind, "h"), hour);
        ed.putInt(key(kind, "m"), minute);
        ed.putBoolean(key(kind, "on"), on);
        ed.apply();
        Intent i = new Intent(ctx, ReminderReceiver.class);
        i.putExtra("k", kind);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Request codes 7 and 8 keep the two daily alarms apart. Cancelling before rescheduling
        // replaces an alarm rather than adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 7 + kind, i, flags);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        if (on) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long when = c.getTimeInMillis();
            // The first firing is the next occurrence of hour:minute. At 09:30, a reminder for
            // 08:00 gets tomorrow's 08:00, while one for 10:00 gets today's. Repeats come one day
            // apart and may be delivered inexactly.
            if (when <= System.currentTimeMillis()) when += AlarmManager.INTERVAL_DAY;
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, when, AlarmManager.INTERVAL_DAY, pi);
        }
    }

    // one-shot circle-sit notification at an absolute time; times already past are skipped
    public static void scheduleSit(Context ctx, long atMillis, String title, String text) {
        SharedPreferences p = ctx.getSharedPreferences("cs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = p.edit();
        // The sit is saved before the time check, so even a past time is remembered, and rearmSit
        // will skip it.
        ed.putLong("sa", atMillis);
        ed.putString("st", title);
        ed.putString("sx", text);
        ed.apply();
        Intent i = new Intent(ctx, ReminderReceiver.class);
        i.putExtra("k", 2);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 9, i, flags);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Because cancel comes first, a past at-time also clears any sit alarm that is still
        // pending.
        am.cancel(pi);
        if (atMillis <= System.currentTimeMillis()) return;
        // This alarm is allowed to fire while the device is idle. It fires once, unlike the daily
        // reminders.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
        String a = intent.getAction();
        // Alarms are cleared on reboot, so boot completion rearms both daily reminders and the
        // pending sit from the saved settings.
        if (Intent.ACTION_BOOT_COMPLETED.equals(a)) {
            rearm(ctx, 0);
            rearm(ctx, 1);
            rearmSit(ctx);
        } else {
            // Alarm broadcasts carry their kind in k. A missing extra falls back to kind 0, the
            // daily sit reminder.
            int kind = intent.getIntExtra("k", 0);
            if (kind == 2) notifySit(ctx); else notifyKind(ctx, kind);
        }
        } catch (Exception e) { /* never let a receiver crash the process */ }
    }
}
