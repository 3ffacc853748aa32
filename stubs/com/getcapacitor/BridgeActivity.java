/*
 * Stand-in for Capacitor's Android shell (com.getcapacitor), written for this app from its own
 * callers: only what MainActivity and PlNativePlugin use, and what carries a call from the page.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** The activity that hosts the page: its content is the bridge's WebView. */
public class BridgeActivity extends Activity {

  private final List<Class<? extends Plugin>> plugins = new ArrayList<>();

  private Bridge bridge;

  /** Installs a plugin when the bridge is made; call it before super.onCreate. */
  public void registerPlugin(Class<? extends Plugin> plugin) {
    plugins.add(plugin);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Installs only the registered classes on a plain Activity, while Capacitor's BridgeActivity
    // extends AppCompatActivity and also loads plugins listed in its bundled config.
    bridge = new Bridge(this, plugins);
    setContentView(bridge.getWebView());
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    bridge.permissionsAnswered(requestCode);
  }
}
