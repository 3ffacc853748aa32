/*
 * Robolectric tests that launch MainActivity and drive it as its page would. post() hands a JSON
 * message to the bridge's androidBridge interface, idles the main looper and reads the last script
 * the WebView evaluated; answer() and call() cut that script down to the answer object. Splash
 * state is probed with a pre-draw dispatch, and SystemClock.sleep moves Robolectric's clock to
 * reach the splash timers. Alarm, notification and widget shadows are read from the same system
 * services the app uses.
 */
package org.quametro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboSplashScreen;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1 to 6: the launch, and each call the page makes through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PaintingWebView.class)
public class MainActivityTest {

  /** Robolectric's WebView never paints: this one reports the paint at once. */
  @Implements(WebView.class)
  public static class PaintingWebView extends ShadowWebView {
    /**
     * Answers the visual-state request at once with the same id, so code waiting for the first
     * paint is told immediately instead of never.
     */
    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
      callback.onComplete(requestId);
    }
  }

  private static final int CREAM = 0xFFF4EEE2;
  private static final int DARK = 0xFF1E1613;

  private final android.app.Application app = RuntimeEnvironment.getApplication();
  private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
  private final ShadowNotificationManager notifications =
      shadowOf(app.getSystemService(NotificationManager.class));
  private ActivityController<MainActivity> controller;

  @Before
  public void reset() {
    // Theme.tabs is static and outlives a test, so it is set back to true; otherwise a test that
    // turns tabs off would change the next one's navigation bar.
    Theme.tabs = true;
  }

  private MainActivity launch(Intent intent) {
    // setup() takes the activity through create, start, resume and visible; the idle then runs
    // whatever the launch posted to the main looper.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    idle();
    return controller.get();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static boolean splashHeld(MainActivity activity) {
    // The splash's pre-draw listener cancels each draw while it is held.
    ViewTreeObserver tree = activity.getWindow().getDecorView().getViewTreeObserver();
    // dispatchOnPreDraw returns true when some listener cancelled the draw, so true means the
    // splash still holds the first frame.
    return tree.dispatchOnPreDraw();
  }

  private static int backgroundOf(android.view.View view) {
    return ((ColorDrawable) view.getBackground()).getColor();
  }

  /** Posts a call as the page does, and returns the last script that reached the page. */
  private String post(String method, String options) {
    // The message follows the bridge's format: options is inserted as raw JSON text, and
    // callbackId is always 7.
    WebView webView = controller.get().getBridge().getWebView();
    ((Bridge) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"callbackId\":\"7\",\"pluginId\":\"PlNative\",\"methodName\":\"" + method
            + "\",\"options\":" + options + "}");
    // Idling lets any work the call posted to the main looper finish before the last script is
    // read.
    idle();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  /** The answer that the script hands to the page. */
  private static JSONObject answer(String js) throws Exception {
    String prefix = "window.Capacitor.fromNative(";
    assertTrue(js, js.startsWith(prefix));
    // Drops the prefix and the closing parenthesis, so window.Capacitor.fromNative({...}) becomes
    // {...}; the assertion prints the script when it is something else, such as a navigation.
    return new JSONObject(js.substring(prefix.length(), js.length() - 1));
  }

  /** Posts a call as the page does, and returns its answer. */
  private JSONObject call(String method, String options) throws Exception {
    JSONObject answer = answer(post(method, options));
    // Every call shares callbackId 7, so the method name is what ties this answer to this call
    // rather than to an earlier script.
    assertEquals(method, answer.getString("methodName"));
    return answer;
  }

  @Test
  public void launchHoldsTheSplashBooksRemindersAndRedrawsTheWidget() {
    // Stored straight in preferences before launch, so only the launch itself can have booked the
    // Sext alarm checked below.
    Reminders.prefs(app).edit().putStringSet("reminder_hours", Set.of("sext")).commit();
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    int id = widgets.createWidget(HourWidget.class, R.layout.widget_hour);
    Theme.save(app, true);

    MainActivity activity = launch(new Intent());
    assertEquals(R.style.AppTheme_NoActionBarLaunch,
        ((RoboSplashScreen) activity.getSplashScreen()).getSplashScreenTheme());
    assertEquals(DARK, backgroundOf(widgets.getViewFor(id).findViewById(R.id.widget_root)));
    // An alarm counts when its PendingIntent's saved intent names sext in EXTRA_HOUR.
    assertTrue(alarms.getScheduledAlarms().stream()
        .anyMatch(a -> "sext".equals(shadowOf(a.operation).getSavedIntent()
            .getStringExtra(Reminders.EXTRA_HOUR))));
    assertEquals(DARK, activity.getWindow().getStatusBarColor());

    assertTrue(splashHeld(activity));
    // With no pageReady call, the splash is still held 5 s on and released by 6 s, which brackets
    // its ceiling.
    SystemClock.sleep(5_000);
    assertTrue(splashHeld(activity)); // the page has not painted
    SystemClock.sleep(1_000);
    assertFalse(splashHeld(activity)); // the ceiling lets it go
  }

  @Test
  public void reminderTapHandsItsHourToThePageOnce() throws Exception {
    launch(new Intent().putExtra(MainActivity.EXTRA_OPEN_HOUR, "lauds"));
    assertEquals("lauds", call("takePendingHour", "{}").getJSONObject("data").getString("hour"));
    // The pending Hour is taken once: the second call still resolves, but without an hour.
    assertFalse(call("takePendingHour", "{}").getJSONObject("data").has("hour"));

    // A reminder tap while the activity runs sends the page back to index.html and makes the new
    // Hour pending; the value none passes through as it is.
    controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_OPEN_HOUR, "none"));
    idle();
    WebView webView = controller.get().getBridge().getWebView();
    assertEquals("location.href='index.html'", shadowOf(webView).getLastEvaluatedJavascript());
    assertEquals("none", call("takePendingHour", "{}").getJSONObject("data").getString("hour"));
  }

  @Test
  public void keepAwakeSetsAndClearsTheFlag() throws Exception {
    MainActivity activity = launch(new Intent());
    int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    assertTrue(call("setKeepAwake", "{\"on\":true}").getBoolean("success"));
    assertEquals(flag, activity.getWindow().getAttributes().flags & flag);
    call("setKeepAwake", "{\"on\":false}");
    assertEquals(0, activity.getWindow().getAttributes().flags & flag);
  }

  @Test
  public void themeAndTabsRepaintTheChromeAndTheWidget() throws Exception {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    int id = widgets.createWidget(HourWidget.class, R.layout.widget_hour);
    MainActivity activity = launch(new Intent());
    assertEquals(CREAM, activity.getWindow().getStatusBarColor());

    call("setTheme", "{\"dark\":true}");
    assertTrue(Theme.isDark(app));
    assertEquals(DARK, activity.getWindow().getStatusBarColor());
    assertEquals(DARK, shadowOf(activity.getBridge().getWebView()).getBackgroundColor());
    assertEquals(DARK, backgroundOf(widgets.getViewFor(id).findViewById(R.id.widget_root)));
    // With tabs on, the navigation bar takes a separate shade; turning tabs off makes it match the
    // dark chrome.
    assertEquals(0xFF29201B, activity.getWindow().getNavigationBarColor());
    call("setTabs", "{\"on\":false}");
    assertEquals(DARK, activity.getWindow().getNavigationBarColor());

    // Past the splash's floor but with no pageReady yet, the splash holds; pageReady then releases
    // it.
    SystemClock.sleep(1_000);
    assertTrue(splashHeld(activity)); // past the floor, but not painted
    call("pageReady", "{}");
    assertFalse(splashHeld(activity));
  }

  @Test
  public void remindersAreReplacedAndBookedOneAlarmEach() throws Exception {
    launch(new Intent());
    // The duplicate lauds collapses, so two Hours are stored and exactly one alarm is booked for
    // each.
    assertTrue(call("setReminders", "{\"hours\":[\"lauds\",\"vespers\",\"lauds\"]}")
        .getBoolean("success"));
    JSONObject data = call("getReminders", "{}").getJSONObject("data");
    Set<String> hours = new HashSet<>();
    for (int i = 0; i < data.getJSONArray("hours").length(); i++) {
      hours.add(data.getJSONArray("hours").getString(i));
    }
    assertEquals(Set.of("lauds", "vespers"), hours);
    assertEquals("granted", data.getString("state"));
    assertEquals(2, alarms.getScheduledAlarms().size());

    // A list holding an object beside a string is refused with an error, and the stored choice
    // stays as the previous call set it.
    JSONObject bad = call("setReminders", "{\"hours\":[\"lauds\",{\"x\":1}]}");
    assertFalse(bad.getBoolean("success"));
    assertEquals("Bad list of Hours", bad.getJSONObject("error").getString("message"));
    assertEquals(Set.of("lauds", "vespers"), Reminders.chosen(app));
  }

  /** Asks as the page does, and answers the system's dialog with the result. */
  private JSONObject answerRequest(MainActivity activity, int result) throws Exception {
    // The answer is not read here: it reaches the page only after the permission result below is
    // delivered.
    post("requestNotifications", "{}");
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    if (result == PackageManager.PERMISSION_GRANTED) {
      // For a grant, both the permission and the notification switch are turned on before the
      // result arrives.
      shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
      notifications.setNotificationsEnabled(true); // as the system does on a grant
    }
    // Robolectric shows no dialog, so the result is delivered by hand with the request code the
    // activity used.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {result});
    idle();
    return answer(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
  }

  @Test
  public void notificationPermissionIsAskedAndAnswered() throws Exception {
    // Notifications start off, so the first state read is prompt rather than granted.
    notifications.setNotificationsEnabled(false);
    MainActivity activity = launch(new Intent());
    assertEquals("prompt", call("getReminders", "{}").getJSONObject("data").getString("state"));
    assertEquals("denied", answerRequest(activity, PackageManager.PERMISSION_DENIED)
        .getJSONObject("data").getString("state"));
    // The activity takes one request at a time from the system: ask again on the next launch.
    activity = launch(new Intent());
    assertEquals("granted", answerRequest(activity, PackageManager.PERMISSION_GRANTED)
        .getJSONObject("data").getString("state"));
  }
}
