/*
 * Stand-in for Capacitor's Android shell (com.getcapacitor), written for this app from its own
 * callers: only what MainActivity and PlNativePlugin use, and what carries a call from the page.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/** The base of a native plugin that the page calls through the bridge. */
public class Plugin {

  private Bridge bridge;

  /** Aliases whose request has been answered at least once. */
  private final Set<String> asked = new HashSet<>();

  void load(Bridge bridge) {
    this.bridge = bridge;
  }

  public Bridge getBridge() {
    return bridge;
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }

  public Context getContext() {
    return bridge.getActivity();
  }

  /** The permission strings that this plugin's @CapacitorPlugin gives the alias. */
  private String[] strings(String alias) {
    for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (p.alias().equals(alias)) return p.strings();
    }
    throw new IllegalArgumentException("No permission alias " + alias);
  }

  /** GRANTED when every string is granted, DENIED once a request was answered without, else PROMPT. */
  public PermissionState getPermissionState(String alias) {
    for (String s : strings(alias)) {
      if (getContext().checkPermission(s, Process.myPid(), Process.myUid())
          != PackageManager.PERMISSION_GRANTED) {
        // The asked set lives only in this plugin object, so a new activity reads PROMPT again,
        // while Capacitor keeps this in shared preferences.
        return asked.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
      }
    }
    return PermissionState.GRANTED;
  }

  /** Ask for the alias's permissions; the answer goes to the @PermissionCallback callbackName. */
  protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    Method callback = Bridge.find(this, callbackName);
    if (callback == null || !callback.isAnnotationPresent(PermissionCallback.class)) {
      throw new IllegalArgumentException("No @PermissionCallback " + callbackName);
    }
    bridge.requestPermissions(strings(alias), () -> {
      asked.add(alias);
      try {
        callback.invoke(this, call);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      } catch (InvocationTargetException e) {
        throw new IllegalStateException(e.getCause());
      }
    });
  }
}
