package org.quametro.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Per-Hour reminders, entirely native. The page only ever edits the set of
 * chosen hour keys; everything below is booked here — one alarm per chosen
 * Hour, aimed at that Hour's next start, re-booked after it posts and by
 * RestartReceiver.
 *
 * A reminder walks toward its Hour in halves: while more than STEP remains,
 * each alarm books half the remaining lead, and only the last one aims at the
 * Hour's start itself.
 */
final class Reminders {

  /** The StringSet holding the chosen Hour keys. */
  private static final String KEY_HOURS = "reminder_hours";

  /**
   * Channel id used both to create the channel and to post to it.
   */
  private static final String CHANNEL = "hour_reminders";

  static final String EXTRA_HOUR = "hour";

  static final String EXTRA_TARGET = "target";

  /** While more than this lead remains, book only half of it. */
  private static final long STEP = 25 * 60_000L;

  private Reminders() {}

  /** The app's shared preferences file. */
  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("project_liturgy", Context.MODE_PRIVATE);
  }

  static Set<String> chosen(Context ctx) {
    // Copied, because the set returned by getStringSet must not be modified.
    return new HashSet<>(prefs(ctx).getStringSet(KEY_HOURS, new HashSet<>()));
  }

  static void setChosen(Context ctx, Set<String> hours) {
    prefs(ctx).edit().putStringSet(KEY_HOURS, hours).apply();
    scheduleAll(ctx);
  }

  /** Book every chosen Hour from scratch, cancelling any earlier booking. */
  static void scheduleAll(Context ctx) {
    Set<String> chosen = chosen(ctx);
    List<Hours.Hour> hours = Hours.all(ctx);
    long now = System.currentTimeMillis();
    for (int i = 0; i < hours.size(); i++) {
      Hours.Hour hour = hours.get(i);
      // PendingIntent matching ignores extras, so target 0 still cancels whatever target this
      // index was booked with.
      ctx.getSystemService(AlarmManager.class).cancel(alarmIntent(ctx, i, hour.key, 0));
      // Unchosen Hours stay cancelled.
      if (chosen.contains(hour.key)) scheduleStep(ctx, i, hour.key, hour.nextStart(now), now);
    }
  }

  /**
   * Book the next step toward the target: halfway there while more than STEP
   * remains, otherwise the target itself. Inexact, but allowed while idle.
   */
  private static void scheduleStep(
      Context ctx, int requestCode, String hour, long target, long now) {
    long lead = target - now;
    // With a 120-minute lead, steps land 60, 30 and 15 minutes before the target. 15 is within
    // STEP, so the last alarm aims at the target itself.
    long at = lead > STEP ? now + lead / 2 : target;
    // RTC_WAKEUP with allowWhileIdle may fire in Doze, but late. Each step measures the lead again
    // from the real current time.
    ctx.getSystemService(AlarmManager.class)
        .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent(ctx, requestCode, hour, target));
  }

  /** Keyed by the Hour's index, so a new booking replaces or cancels the old one. */
  private static PendingIntent alarmIntent(Context ctx, int requestCode, String hour, long target) {
    // The request code is the Hour's index. FLAG_UPDATE_CURRENT replaces the extras on an existing
    // booking.
    return PendingIntent.getBroadcast(ctx, requestCode,
        new Intent(ctx, ReminderReceiver.class)
            .putExtra(EXTRA_HOUR, hour)
            .putExtra(EXTRA_TARGET, target),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * The receiver's job: while the target is still ahead, book the next step
   * toward it; once it has arrived, post the reminder if the Hour is still
   * chosen, then re-book every chosen Hour.
   */
  static void fire(Context ctx, String hour, long target) {
    long now = System.currentTimeMillis();
    List<Hours.Hour> hours = Hours.all(ctx);
    for (int i = 0; i < hours.size(); i++) {
      // The chosen set is re-read, so an Hour unchosen since booking is never posted.
      if (!hours.get(i).key.equals(hour) || !chosen(ctx).contains(hour)) continue;
      // Still ahead: book the next step and return. The return skips scheduleAll, so other Hours'
      // bookings stay untouched.
      if (target - now > 0) {
        scheduleStep(ctx, i, hour, target, now);
        return;
      }
      // After posting, scheduleAll re-books from now. nextStart is strictly after now, so the next
      // booking aims at the following day's start.
      show(ctx, hours.get(i));
    }
    scheduleAll(ctx);
  }

  /**
   * The notification, deep-linking the app to this Hour. The channel is
   * ensured here before posting; a runtime denial (33+) is guarded by
   * areNotificationsEnabled, and the SecurityException guard catches a
   * revocation between check and notify.
   */
  static void show(Context ctx, Hours.Hour hour) {
    // Channels exist only from O. Recreating an existing channel does not reset the user's
    // settings.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel(
          CHANNEL, "Hour reminders", NotificationManager.IMPORTANCE_DEFAULT);
      ctx.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    Intent open = new Intent(ctx, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(MainActivity.EXTRA_OPEN_HOUR, hour.key);
    // hashCode may be negative, so Math.abs of the remainder keeps the code in 300–1299, clear of
    // the widget's 101.
    PendingIntent content = PendingIntent.getActivity(
        ctx, 300 + Math.abs(hour.key.hashCode() % 1000), open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
    // The channel is still created when posting is blocked.
    if (!nm.areNotificationsEnabled()) return;

    try {
      // The id comes from the Hour key, so posting the same Hour again replaces the earlier
      // notification.
      nm.notify(hour.key.hashCode(),
          new NotificationCompat.Builder(ctx, CHANNEL)
              .setSmallIcon(R.drawable.ic_stat_hour)
              .setContentTitle(hour.name)
              .setContentText(hour.about + ", whenever you\u2019re ready.")
              .setContentIntent(content)
              .setAutoCancel(true)
              .build());
    } catch (SecurityException ignored) {}
  }
}
