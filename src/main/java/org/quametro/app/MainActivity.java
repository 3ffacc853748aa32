package org.quametro.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

/**
 * The native Capacitor shell. Registers the local {@link PlNativePlugin} before
 * super.onCreate() so it is installed by the time the bundled web app asks for it.
 *
 * We host the Core SplashScreen and dismiss it only once (a) the page has
 * painted its first frame AND (b) a short floor has elapsed, so it always gets
 * a clean fade. A hard ceiling guarantees we never hang if the page can't load.
 */
public class MainActivity extends BridgeActivity {

  /** Intent extra carrying the Hour a reminder should open. */
  static final String EXTRA_OPEN_HOUR = "open_hour";

  /** Never cover less than this — a clean fade-out, not an instant flash. */
  private static final long SHORTEST = 800L;

  /** Never cover more than this, even if the page hasn't signalled — no hang. */
  private static final long LONGEST = 6000L;

  /** Length of the splash fade-out. */
  private static final long FADE = 350L;

  /** Set once the webview has painted the page. */
  private volatile boolean pageReady = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The core splash must be installed before super.onCreate.
    SplashScreen splash = SplashScreen.installSplashScreen(this);
    final long start = SystemClock.uptimeMillis();
    // The system checks this on every frame until it returns false. pageReady is volatile because
    // the plugin sets it.
    splash.setKeepOnScreenCondition(() -> {
      long elapsed = SystemClock.uptimeMillis() - start;
      if (elapsed < SHORTEST) return true; // floor: hold at least this long
      if (!pageReady && elapsed < LONGEST) return true; // wait for paint
      return false; // painted (fade now) or ceiling reached (give up)
    });
    // Fade the splash view, then remove it once the fade has ended.
    splash.setOnExitAnimationListener(provider -> {
      View view = provider.getView();
      view.animate().alpha(0f).setDuration(FADE).withEndAction(provider::remove).start();
    });
    // A reminder tap carries its Hour in the launch Intent; stash it first.
    readOpenHour(getIntent());
    // Registered before super.onCreate, which builds the bridge that installs plugins.
    registerPlugin(PlNativePlugin.class);
    super.onCreate(savedInstanceState);
    // This has to run after super.onCreate.
    Theme.resetLoadingScreen(this);
    // Re-book the reminders and redraw the widget on every launch.
    Reminders.scheduleAll(this);
    // refresh also books the widget's next tick. If no widget is placed, it does nothing.
    HourWidget.refresh(this);
  }

  /**
   * A reminder tapped while the app is running arrives here as a new Intent.
   * Pick up the hour and reload the page so it takes it.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Without an Hour extra the page is left as it is. The bridge may not exist yet.
    if (!readOpenHour(intent) || getBridge() == null) return;
    // Reloading index.html reruns the page's boot, which calls takePendingHour and picks up the
    // stashed Hour.
    getBridge().getWebView().post(() ->
        getBridge().getWebView().evaluateJavascript("location.href='index.html'", null));
  }

  /** Stash an "open this Hour" intent; return true when one was present. */
  private boolean readOpenHour(Intent intent) {
    // A null intent or a missing extra means nothing to open.
    String hour = intent == null ? null : intent.getStringExtra(EXTRA_OPEN_HOUR);
    if (hour == null) return false;
    pendingHour = hour;
    intent.removeExtra(EXTRA_OPEN_HOUR); // consume — no replay on rotation recreate
    return true;
  }

  /** The Hour a notification launched, if any — read once, then cleared. */
  private static volatile String pendingHour = null;
  static String takePendingHour() {
    String h = pendingHour;
    pendingHour = null;
    return h;
  }

  /** Called from the plugin, on the main thread, after the webview paints. */
  void pageReady() {
    pageReady = true;
  }

  @Override
  public void onResume() {
    super.onResume();
    applyThemeSoon();
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    applyThemeSoon();
  }

  /**
   * Repaint the chrome on the next main-loop pass, so Theme reads the window's
   * settled bar insets.
   */
  private void applyThemeSoon() {
    // post defers to the next loop pass, after the window has applied its insets.
    getWindow().getDecorView().post(() -> Theme.apply(this, getBridge().getWebView()));
  }

}
