/*
 * Robolectric tests of reminder alarms on the same fixed UTC day as HourWidgetTest, reusing its
 * DAY, HOUR and at(). Hours are chosen through Reminders.setChosen, or written to preferences for
 * the boot test. Each test then reads the booked alarm, moves the clock and delivers the alarm to
 * its receiver. Finally it checks what was posted and what was booked next.
 */
package org.quametro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.quametro.app.HourWidgetTest.DAY;
import static org.quametro.app.HourWidgetTest.HOUR;
import static org.quametro.app.HourWidgetTest.at;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.Set;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 7 and 8: a reminder alarm walks to its Hour and posts; a reboot re-books. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
  private final ShadowNotificationManager notifications =
      shadowOf(app.getSystemService(NotificationManager.class));

  @Before
  public void utc() {
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
  }

  /** Delivers the alarm to its receiver, as the system does. */
  private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
    alarms.fireAlarm(alarm);
    // Delivery only queues the broadcast; idling runs the receiver before the test looks at alarms
    // or notifications.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void reminderStepsTowardItsHourThenPosts() {
    at(7);
    Reminders.setChosen(app, Set.of("terce"));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals(DAY + 8 * HOUR, alarm.getTriggerAtMs()); // half of the two hours' lead
    at(8);
    fire(alarm);
    alarm = alarms.peekNextScheduledAlarm();
    // From 8, Terce at 9 is one hour off, and half of that puts the next step at 8:30; the old
    // alarm is replaced, not joined.
    assertEquals(DAY + 8 * HOUR + HOUR / 2, alarm.getTriggerAtMs());
    assertEquals(1, alarms.getScheduledAlarms().size());
    assertTrue(notifications.getAllNotifications().isEmpty());

    at(9);
    fire(alarm);
    Notification posted = notifications.getAllNotifications().get(0);
    assertEquals("Terce", shadowOf(posted).getContentTitle().toString());
    assertEquals("terce", shadowOf(posted.contentIntent).getSavedIntent()
        .getStringExtra(MainActivity.EXTRA_OPEN_HOUR));
    // Re-booked toward tomorrow's Terce.
    assertEquals(DAY + 21 * HOUR, alarms.peekNextScheduledAlarm().getTriggerAtMs());
  }

  @Test
  public void anArrivedAlarmPostsOnlyForAChosenAllowedHour() {
    at(9);
    Reminders.setChosen(app, Set.of("sext"));
    // Built by hand and sent straight to the receiver, as if an alarm aimed at Terce's start had
    // arrived.
    Intent terce = new Intent(app, ReminderReceiver.class)
        .putExtra(Reminders.EXTRA_HOUR, "terce").putExtra(Reminders.EXTRA_TARGET, DAY + 9 * HOUR);
    app.sendBroadcast(terce);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(notifications.getAllNotifications().isEmpty());

    notifications.setNotificationsEnabled(false);
    Reminders.setChosen(app, Set.of("terce"));
    app.sendBroadcast(terce);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(notifications.getAllNotifications().isEmpty());
    // Still one alarm: the refused deliveries did not add a second beside the one setChosen
    // booked.
    assertEquals(1, alarms.getScheduledAlarms().size());
  }

  @Test
  public void rebootRebooksTheChosenHours() {
    at(10);
    Reminders.prefs(app).edit().putStringSet("reminder_hours", Set.of("sext", "compline")).commit();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, alarms.getScheduledAlarms().size());
    // From 10, Sext at 12 is two hours off, so its alarm at 11 comes before Compline's.
    assertEquals(DAY + 11 * HOUR, alarms.peekNextScheduledAlarm().getTriggerAtMs());
  }
}
