package org.quametro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-books the reminder alarms and redraws the home-screen widget (which books
 * its next rollover tick), since AlarmManager alarms do not survive a reboot.
 */

public class RestartReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Rebuilt from the saved choices, because every earlier alarm is gone.
    Reminders.scheduleAll(context);
    // Does nothing when no widget is placed.
    HourWidget.refresh(context);
  }

}
