/*
 * Robolectric tests of the Hour widget and the Hours schedule on one fixed UTC day, with every
 * instant built as DAY plus hours. The widget test reads the rendered views and fires the tick
 * alarm the widget booked. It then checks the redraw and the next booking, and finally disables
 * the widget and expects no alarms left. The other tests call Hours.current and Hour.nextStart
 * directly.
 */
package org.quametro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class HourWidgetTest {

  /** 2026-12-15 00:00 UTC, a Tuesday. */
  static final long DAY = 1_797_292_800_000L;

  static final long HOUR = 3_600_000L;

  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void utc() {
    // DAY is a midnight in UTC, so the zone is pinned to make DAY plus n hours read as n o'clock
    // to the code under test.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
  }

  /** Moves the clock forward to that time of the test day. */
  static void at(double hours) {
    // The product is cut to whole milliseconds after multiplying, so at(8.5) gives DAY +
    // 30,600,000.
    SystemClock.setCurrentTimeMillis(DAY + (long) (hours * HOUR));
  }

  private static String text(View widget, int id) {
    return ((TextView) widget.findViewById(id)).getText().toString();
  }

  @Test
  public void widgetShowsTheHourInForceAndTicksAtItsEnd() {
    at(10);
    Theme.save(context, true);
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    int id = widgets.createWidget(HourWidget.class, R.layout.widget_hour);
    View widget = widgets.getViewFor(id);
    assertEquals("Terce", text(widget, R.id.widget_hour));
    assertEquals("Mid-morning Prayer", text(widget, R.id.widget_about));
    assertEquals("Tuesday, December 15", text(widget, R.id.widget_date));
    assertEquals(0xFF1E1613,
        ((ColorDrawable) widget.findViewById(R.id.widget_root).getBackground()).getColor());

    ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
    // At 10 Terce is in force, so the tick lands at 12, when Sext starts.
    assertEquals(DAY + 12 * HOUR, tick.getTriggerAtMs());
    // The clock is moved to the tick's time first, since firing an alarm in the shadow does not
    // move the clock.
    at(12);
    alarms.fireAlarm(tick);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Sext", text(widgets.getViewFor(id), R.id.widget_hour));
    assertEquals(DAY + 15 * HOUR, alarms.peekNextScheduledAlarm().getTriggerAtMs());

    context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        .setComponent(new ComponentName(context, HourWidget.class)));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test
  public void currentHourIsTheLatestStartNotAfterNow() {
    // Before Matins, the first start, the first row stands.
    assertEquals("matins", Hours.current(context, DAY + HOUR).key);
    // One minute before Vespers at 17:30 the current key is "none", while the start instant itself
    // already counts, as the next line shows.
    assertEquals("none", Hours.current(context, DAY + 17 * HOUR + 29 * 60_000L).key);
    assertEquals("vespers", Hours.current(context, DAY + 17 * HOUR + 30 * 60_000L).key);
  }

  @Test
  public void nextStartRollsToTheNextDay() {
    Hours.Hour vespers = Hours.all(context).get(6);
    assertEquals(DAY + 17 * HOUR + HOUR / 2, vespers.nextStart(DAY + 12 * HOUR));
    // A start equal to now is not the next one: from 17:30 itself the answer is tomorrow's 17:30,
    // DAY + 41.5 hours.
    assertEquals(DAY + 41 * HOUR + HOUR / 2, vespers.nextStart(DAY + 17 * HOUR + HOUR / 2));
  }
}
