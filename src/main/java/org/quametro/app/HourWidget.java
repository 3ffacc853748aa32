package org.quametro.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The home-screen "current hour" widget. It shows whichever Hour is in force
 * right now (from the same boundary table the in-app reminders use), its
 * meaning, and today's date, using plain RemoteViews. Tapping it opens the app.
 *
 * onUpdate draws the widget and also books an inexact alarm timed to the next
 * Hour boundary; the alarm sends our TICK broadcast, which redraws the widget
 * and books the next one. The alarm may fire up to a minute late.
 */
public class HourWidget extends AppWidgetProvider {

  /** Self-addressed broadcast that means "redraw me, then book the next tick". */
  private static final String TICK = "org.quametro.app.WIDGET_TICK";

  /** How late the refresh may fire. */
  private static final long WINDOW = 60_000L;

  /**
   * Draw first, then book the tick, so the alarm always follows a drawn state.
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
    draw(context, mgr, ids);
    scheduleNext(context);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Only our own tick is handled here; every other action goes to AppWidgetProvider, which
    // dispatches onUpdate and onDisabled.
    if (TICK.equals(intent.getAction())) {
      refresh(context);
    } else {
      super.onReceive(context, intent);
    }
  }

  @Override
  public void onDisabled(Context context) {
    // Last widget removed — stop the rollover tick.
    context.getSystemService(AlarmManager.class).cancel(tickIntent(context));
  }

  /** Redraw every placed widget and book the next tick. */
  static void refresh(Context context) {
    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
    int[] ids = mgr.getAppWidgetIds(new ComponentName(context, HourWidget.class));
    // With no widget placed, nothing is drawn and no new tick is booked, so the rollover chain
    // stops here.
    if (ids.length == 0) return;
    draw(context, mgr, ids);
    scheduleNext(context);
  }

  private static void draw(Context context, AppWidgetManager mgr, int[] ids) {
    final long now = System.currentTimeMillis();
    Hours.Hour hour = Hours.current(context, now);
    boolean dark = Theme.isDark(context);
    // Locale.US keeps the day and month names in English whatever the device language is.
    DateFormat df = new SimpleDateFormat("EEEE, MMMM d", Locale.US);

    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_hour);
    views.setTextViewText(R.id.widget_hour, hour.name);
    views.setTextViewText(R.id.widget_about, hour.about);
    views.setTextViewText(R.id.widget_date, df.format(new Date(now)));

    views.setInt(R.id.widget_root, "setBackgroundResource",
        dark ? R.drawable.widget_bg_dark : R.drawable.widget_bg_light);
    views.setTextColor(R.id.widget_hour, dark ? 0xFFDE9A88 : 0xFF6E1F1F);
    views.setTextColor(R.id.widget_about, dark ? 0xFFF0E7D8 : 0xFF3A241A);
    views.setTextColor(R.id.widget_date, dark ? 0xFFBBAB93 : 0xFF75674F);

    Intent open = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Request code 101 keeps this activity intent apart from the tick broadcast's 200.
    views.setOnClickPendingIntent(R.id.widget_root,
        PendingIntent.getActivity(context, 101, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

    // One RemoteViews is pushed to every placed widget at once.
    mgr.updateAppWidget(ids, views);
  }

  private static PendingIntent tickIntent(Context context) {
    // Same component, action and request code on every call, so this returns one PendingIntent. A
    // new setWindow replaces the pending tick, and onDisabled's cancel matches it.
    return PendingIntent.getBroadcast(context, 200,
        new Intent(context, HourWidget.class).setAction(TICK),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Book one inexact alarm for the earliest next Hour boundary. */
  private static void scheduleNext(Context context) {
    final long now = System.currentTimeMillis();
    // The earliest nextStart over all rows, each strictly after now.
    long next = Long.MAX_VALUE;
    for (Hours.Hour hour : Hours.all(context)) {
      next = Math.min(next, hour.nextStart(now));
    }
    // RTC does not wake a sleeping device; the tick arrives when it next wakes, anywhere within
    // WINDOW of next.
    context.getSystemService(AlarmManager.class)
        .setWindow(AlarmManager.RTC, next, WINDOW, tickIntent(context));
  }
}
