package org.quametro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a fired reminder alarm to Reminders.fire. Every alarm carries the Hour
 * key and the Hour's real start as extras, so a step that lands early can book
 * the next step toward that start instead of posting.
 */
public class ReminderReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context ctx, Intent intent) {
    // A missing target becomes 0, which is already past, so fire treats it as arrived. A missing
    // key matches no Hour, and fire just re-books.
    Reminders.fire(ctx, intent.getStringExtra(Reminders.EXTRA_HOUR),
        intent.getLongExtra(Reminders.EXTRA_TARGET, 0));
  }

}
