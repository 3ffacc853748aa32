/*
 * Stand-in for Capacitor's Android shell (com.getcapacitor), written for this app from its own
 * callers: only what MainActivity and PlNativePlugin use, and what carries a call from the page.
 */
package com.getcapacitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSArray extends JSONArray {

  public JSArray() {}

  public JSArray(Collection<?> copyFrom) {
    super(copyFrom);
  }

  /** The elements as a list of one type; an array that mixes types, or holds null, throws. */
  @SuppressWarnings("unchecked")
  public <E> List<E> toList() throws JSONException {
    List<E> out = new ArrayList<>();
    Class<?> type = length() == 0 ? null : get(0).getClass();
    for (int i = 0; i < length(); i++) {
      Object item = get(i);
      // Throws on a type change or JSONObject.NULL, while Capacitor's toList casts each element
      // unchecked, so mixed types pass there.
      if (item == JSONObject.NULL || item.getClass() != type) {
        throw new JSONException("Not a list of one type at " + i + ": " + item);
      }
      out.add((E) item);
    }
    return out;
  }
}
