package org.quametro.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Hour boundary table for the native half, so the home-screen widget and
 * the reminders can work without the webview.
 *
 * The table is the bundled asset {@code public/app/hours.json}; each row names
 * an Hour, its meaning and the local time it begins. The current Hour is then
 * just "the latest start not after now".
 */
final class Hours {

  /** One row of the table: key, display name, meaning and local start time. */
  static final class Hour {

    final String key;

    final String name;

    final String about;

    /** Local-time boundary start, as a decimal 24-hour like 7.25 = 7:15. */
    final double from; 

    Hour(String key, String name, String about, double from) {
      this.key = key;
      this.name = name;
      this.about = about;
      this.from = from;
    }

    /** The next moment after now at which this Hour begins, local time. */
    long nextStart(long nowMillis) {
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(nowMillis);

      // The whole part is the hour and the fraction is the minutes: 7.25 gives 7 and round(0.25 ×
      // 60) = 15.
      c.set(Calendar.HOUR_OF_DAY, (int) from);
      c.set(Calendar.MINUTE, (int) Math.round((from - (int) from) * 60.0));
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);

      // Today's start is already reached, so the next one is tomorrow's.
      if (c.getTimeInMillis() <= nowMillis) c.add(Calendar.DAY_OF_YEAR, 1);

      return c.getTimeInMillis();
    }

  }

  /** Cached so repeat lookups don't re-parse the asset. */
  private static List<Hour> cache = null;

  /** The Hour boundary table, parsed from the bundled app/hours.json. */
  static synchronized List<Hour> all(Context context) {
    // The table is parsed once per process. Later calls, from any thread, share the same list.
    if (cache != null) return cache;

    List<Hour> hours = new ArrayList<>();

    try (
      InputStream in = context.getAssets().open("public/app/hours.json")
    ) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int n;
      while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);

      // The asset is decoded as UTF-8 before parsing.
      JSONArray rows = new JSONArray(buf.toString("UTF-8"));
      for (int i = 0; i < rows.length(); i++) {
        JSONObject row = rows.getJSONObject(i);
        hours.add(new Hour(
          row.getString("key"), row.getString("name"), row.getString("about"),
          row.getDouble("from")));
      }
    } catch (Exception e) {
      // A missing asset, bad JSON or a missing field all end up here. Nothing is cached, so the
      // next call tries again.
      throw new IllegalStateException("app/hours.json is missing from the app", e);
    }

    cache = hours;
    return hours;
  }

  /** The Hour in force at nowMillis: the latest boundary not after now. */
  static Hour current(Context context, long nowMillis) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(nowMillis);

    // Seconds are dropped: 7:14:59 gives 7 + 14/60 ≈ 7.233, still before a 7.25 start.
    double now = c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0;
    // This falls back to the first row when now is before every start. The loop keeps the last row
    // whose start has passed, so rows must be listed in ascending start order. An empty table
    // throws here.
    Hour chosen = all(context).get(0);
    for (Hour h : all(context)) if (now >= h.from) chosen = h;

    return chosen;
  }

  private Hours() {}
}
