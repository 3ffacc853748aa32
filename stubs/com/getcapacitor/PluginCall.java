/*
 * Stand-in for Capacitor's Android shell (com.getcapacitor), written for this app from its own
 * callers: only what MainActivity and PlNativePlugin use, and what carries a call from the page.
 */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

/** One call from the page: its options, and the way to answer it. */
public class PluginCall {

  private final Bridge bridge;

  private final String callbackId;

  final String pluginId;

  final String methodName;

  private final JSONObject options;

  PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName,
      JSONObject options) {
    this.bridge = bridge;
    this.callbackId = callbackId;
    this.pluginId = pluginId;
    this.methodName = methodName;
    this.options = options;
  }

  /** The option, or the default where it is absent or not a boolean. */
  public Boolean getBoolean(String key, Boolean defaultValue) {
    Object value = options.opt(key);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  /** The option, or the default where it is absent or not an array. */
  public JSArray getArray(String key, JSArray defaultValue) {
    JSONArray value = options.optJSONArray(key);
    if (value == null) return defaultValue;
    JSArray out = new JSArray();
    for (int i = 0; i < value.length(); i++) out.put(value.opt(i));
    return out;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject data) {
    bridge.answer(answer(true).put("data", data));
  }

  public void reject(String message, Exception e) {
    // The exception is ignored and the error holds only the message, while Capacitor logs the
    // exception.
    bridge.answer(answer(false).put("error", new JSObject().put("message", message)));
  }

  private JSObject answer(boolean success) {
    return new JSObject().put("callbackId", callbackId).put("pluginId", pluginId)
        .put("methodName", methodName).put("success", Boolean.valueOf(success));
  }
}
