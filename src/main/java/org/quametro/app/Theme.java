package org.quametro.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Matches the native chrome — status bar, navigation bar, window backdrop and
 * webview background — to the app's own dark/light switch, which Android does
 * not follow on its own.
 */
final class Theme {

  /*
   * Whether the page shows its bottom tab bar (set by the plugin). While it
   * does, the navigation bar takes the tab bar's colour; otherwise it keeps
   * the page colour.
   */
  static volatile boolean tabs = true;

  private static final String KEY = "dark_mode"; // preference key for the saved dark/light choice

  private Theme() {}

  /** The saved dark/light choice; light by default. */
  static boolean isDark(Context ctx) {
    // Stored in the same preferences file as the reminders.
    return Reminders.prefs(ctx).getBoolean(KEY, false);
  }

  /** Record a dark/light change for the widget and the native chrome. */
  static void save(Context ctx, boolean dark) {
    Reminders.prefs(ctx).edit().putBoolean(KEY, dark).apply();
  }

  /**
   * Repaint the window chrome for the current mode. The status bar and the
   * window backdrop take the page colour; the navigation bar, and a strip at
   * the bottom of the backdrop as tall as its inset, take the tab bar colour
   * while tabs are shown.
   */
  static void apply(Activity activity, WebView webView) {
    boolean dark = isDark(activity);

    int pageColor = dark ? DARK : CREAM;

    // Bottom bar: the tab bar's colour on tab pages, else the page colour.
    int barColor = tabs ? (dark ? BAR_DARK : BAR_CREAM) : pageColor;

    Window window = activity.getWindow();
    View root = window.getDecorView();

    window.setStatusBarColor(pageColor);
    window.setNavigationBarColor(barColor);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      window.setNavigationBarContrastEnforced(false); // else auto-scrim on 3-button nav

    // The backdrop: page colour, with the bar colour along the bottom inset.
    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
    // Before the view is attached there are no insets. The strip then has height 0 and the
    // backdrop is all page colour.
    int barHeight = insets == null ? 0
        : insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
    LayerDrawable backdrop = new LayerDrawable(new Drawable[] {
        new ColorDrawable(pageColor), new ColorDrawable(barColor)});
    // Layer 1 is drawn over layer 0, pinned to the bottom edge at full width.
    backdrop.setLayerGravity(1, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
    // Height in pixels, as the inset reports it.
    backdrop.setLayerHeight(1, barHeight);
    root.setBackground(backdrop);

    // Keeps the webview's own default background from showing in the wrong mode before the page
    // paints.
    if (webView != null) webView.setBackgroundColor(pageColor);
    
    WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(window, root);

    ic.setAppearanceLightStatusBars(!dark); // dark icons against the cream status bar
    // Dark navigation icons in light mode, light ones in dark mode.
    ic.setAppearanceLightNavigationBars(!dark);
  }

  /** On Android 13+, point the system splash at the launch theme again. */
  static void resetLoadingScreen(Activity activity) {
    // Below TIRAMISU this does nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    activity.getSplashScreen().setSplashScreenTheme(R.style.AppTheme_NoActionBarLaunch);
  }

  /** Page background colours: light/dark. */
  private static final int CREAM = 0xFFF4EEE2;
  private static final int DARK = 0xFF1E1613;

  /** Tab bar colours: light/dark. */
  private static final int BAR_CREAM = 0xFFFBF8F1;
  private static final int BAR_DARK = 0xFF29201B;
}
