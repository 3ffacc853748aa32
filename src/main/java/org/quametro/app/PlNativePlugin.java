package org.quametro.app;

import android.os.Build;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * PlNative — the native surface the app needs. It:
 *  - holds the screen awake on request,
 *  - waits out the first frame so the launch splash can fade cleanly,
 *  - repaints the chrome for a dark/light or tab-bar change the page made,
 *  - books and posts the optional Hour reminders,
 *  - and hands the page the Hour a notification was opened from.
 */
@CapacitorPlugin(
  name = "PlNative",
  permissions = {
    @Permission(alias = "notifications", strings = "android.permission.POST_NOTIFICATIONS")
  }
)
public class PlNativePlugin extends Plugin {

  /** Keep the screen on (or let it sleep again), as the page asks. */
  @PluginMethod
  public void setKeepAwake(PluginCall call) {
    // getBoolean can return null; Boolean.TRUE.equals turns null into false.
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));

    // Window flags must change on the UI thread. The call resolves only once the flag is set.
    getActivity().runOnUiThread(() -> {
      if (on) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      call.resolve();
    });
  }

  /**
   * The bundled app reports whether it is on a tab-bar page. Standalone pages
   * do not show the web navigation bar, so they keep their content background
   * through the bottom inset.
   */
  @PluginMethod
  public void setTabs(PluginCall call) {
    // Set before posting, so the apply below reads the new value. If the page omits "on", tabs are
    // assumed.
    Theme.tabs = Boolean.TRUE.equals(call.getBoolean("on", true));

    getActivity().runOnUiThread(() -> {
      Theme.apply(getActivity(), getBridge().getWebView());
      call.resolve();
    });
  }

  /**
   * The bundled app flipped its own dark switch. Save it, repaint the chrome
   * for the new mode and redraw the home-screen widget.
   */
  @PluginMethod
  public void setTheme(PluginCall call) {
    // Save first: Theme.apply and the widget draw both read the saved choice.
    Theme.save(getContext(), Boolean.TRUE.equals(call.getBoolean("dark", false)));

    getActivity().runOnUiThread(() -> {
      Theme.apply(getActivity(), getBridge().getWebView());
      HourWidget.refresh(getContext());
      call.resolve();
    });
  }

  /**
   * The Hour a notification launched this process, if any. Read once and
   * cleared, so it can't be replayed. The page calls this at boot.
   */
  @PluginMethod
  public void takePendingHour(PluginCall call) {
    JSObject out = new JSObject();
    String hour = MainActivity.takePendingHour();
    // When nothing is pending, the result has no "hour" key at all.
    if (hour != null) out.put("hour", hour);
    call.resolve(out);
  }

  /**
   * Called by the page once it is ready; when the webview has drawn that
   * state, the SplashScreen may fade.
   */
  @PluginMethod
  public void pageReady(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // The callback fires once the content present at this point has been drawn. The request id 0
      // is not used.
      getBridge().getWebView().postVisualStateCallback(
        0,
        new WebView.VisualStateCallback() {
          @Override
          public void onComplete(long requestId) {
            // Only MainActivity can take the signal. With any other host, the splash falls back to
            // its LONGEST ceiling.
            if (getActivity() instanceof MainActivity) {
              ((MainActivity) getActivity()).pageReady();
            }
          }
        }
      );
      // This resolves at once and does not wait for the paint.
      call.resolve();
    });
  }

  // ---- Hour reminders --------------------------------------------------

  /**
   * The chosen Hour keys and the current notification permission, so the
   * Settings switches can draw themselves truthfully — including the "off
   * because the system blocked us" state that a stored toggle can't show.
   */
  @PluginMethod
  public void getReminders(PluginCall call) {
    JSObject out = new JSObject();
    out.put("hours", new JSArray(Reminders.chosen(getContext())));
    out.put("state", notificationState());
    call.resolve(out);
  }

  /** Replace the chosen Hours; scheduling happens natively from here on. */
  @PluginMethod
  public void setReminders(PluginCall call) {
    try {
      // The HashSet drops duplicate keys. A missing "hours" array clears every reminder. A
      // malformed array throws JSONException.
      Set<String> hours = new HashSet<>(call.getArray("hours", new JSArray()).toList());
      // setChosen also re-books every alarm.
      Reminders.setChosen(getContext(), hours);
      call.resolve();
    } catch (JSONException e) {
      call.reject("Bad list of Hours", e);
    }
  }

  /**
   * On Android 13+ ask for the notification permission unless it is already
   * granted; otherwise just report the current state.
   */
  @PluginMethod
  public void requestNotifications(PluginCall call) {
    // Below 33 there is no runtime permission to ask for, so only the current state is reported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && !notificationState().equals("granted")) {
      // The string must match the @PermissionCallback method's name.
      requestPermissionForAlias(
        "notifications",
        call,
        "notificationsAnswered"
      );
    } else {
      answer(call);
    }
  }

  /** The system dialog has been answered — report whatever the state became. */
  @PermissionCallback
  private void notificationsAnswered(PluginCall call) {
    answer(call);
  }

  /** Reply with the permission state of right now. */
  private void answer(PluginCall call) {
    JSObject out = new JSObject();
    out.put("state", notificationState());
    call.resolve(out);
  }

  /**
   * "granted" when notifications can be posted; "prompt" when Android 13+ can
   * still ask; otherwise "denied", which the page answers by linking to the
   * system settings.
   */
  private String notificationState() {
    // Checked first: this also covers the app-level switch in system settings on every version.
    if (NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) return "granted";
    // PROMPT is only possible where the runtime permission exists.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && getPermissionState("notifications") == PermissionState.PROMPT)
      return "prompt";
    return "denied";
  }
}
