/*
 * Stand-in for Capacitor's Android shell (com.getcapacitor), written for this app from its own
 * callers: only what MainActivity and PlNativePlugin use, and what carries a call from the page.
 */
package com.getcapacitor;

import android.app.Activity;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins the page and the plugins. The page posts each call to "androidBridge" as JSON with
 * callbackId, pluginId, methodName and options; every answer goes back through
 * window.Capacitor.fromNative on the main thread.
 */
public class Bridge {

  private final Activity activity;

  private final WebView webView;

  private final Map<String, Plugin> plugins = new HashMap<>();

  /** Permission requests waiting for their answer, by request code. */
  private final SparseArray<Runnable> waiting = new SparseArray<>();

  private int lastRequest = 0;

  Bridge(Activity activity, List<Class<? extends Plugin>> classes) {
    this.activity = activity;
    webView = new WebView(activity);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(this, "androidBridge");
    for (Class<? extends Plugin> type : classes) {
      String name = type.getAnnotation(CapacitorPlugin.class).name();
      if (plugins.containsKey(name)) continue;
      try {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.load(this);
        plugins.put(name, plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create plugin " + name, e);
      }
    }
    // Loads the page from a file URL, while Capacitor serves it through its local server on a
    // localhost address.
    webView.loadUrl("file:///android_asset/public/index.html");
  }

  public WebView getWebView() {
    return webView;
  }

  Activity getActivity() {
    return activity;
  }

  /** A call from the page: find the plugin and its method by name, and run it. */
  @JavascriptInterface
  public void postMessage(String json) {
    try {
      JSONObject message = new JSONObject(json);
      JSONObject options = message.optJSONObject("options");
      PluginCall call = new PluginCall(this, message.getString("callbackId"),
          message.getString("pluginId"), message.getString("methodName"),
          options == null ? new JSONObject() : options);
      Plugin plugin = plugins.get(call.pluginId);
      if (plugin == null) {
        call.reject("Plugin " + call.pluginId + " is not implemented", null);
        return;
      }
      Method method = find(plugin, call.methodName);
      if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
        call.reject("Method " + call.methodName + " of " + call.pluginId + " is not implemented", null);
        return;
      }
      // Runs the plugin method at once on the calling thread, while Capacitor posts plugin calls
      // to its own background thread.
      method.invoke(plugin, call);
    } catch (JSONException | IllegalAccessException e) {
      throw new IllegalArgumentException("Bad message from the page: " + json, e);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(e.getCause());
    }
  }

  /** The plugin's method of that name taking a PluginCall, private ones too, or null. */
  static Method find(Plugin plugin, String name) {
    try {
      Method method = plugin.getClass().getDeclaredMethod(name, PluginCall.class);
      method.setAccessible(true);
      return method;
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  /** Hands the answer to the page, on the main thread. */
  void answer(JSONObject answer) {
    String script = "window.Capacitor.fromNative(" + answer + ")";
    activity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
  }

  /**
   * Asks through Activity.requestPermissions with a counting request code that BridgeActivity
   * routes back, while Capacitor's plugins ask through an activity result launcher.
   */
  void requestPermissions(String[] strings, Runnable answered) {
    waiting.put(++lastRequest, answered);
    activity.requestPermissions(strings, lastRequest);
  }

  void permissionsAnswered(int requestCode) {
    Runnable answered = waiting.get(requestCode);
    waiting.remove(requestCode);
    if (answered != null) answered.run();
  }
}
