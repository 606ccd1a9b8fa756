// Stand-in for React Native, whose runtime can't run here: only the members this app calls.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

/** A Context over the application, through which native modules reach the JavaScript side. */
public class ReactApplicationContext extends ContextWrapper {
  private final Map<Class<?>, Object> jsModules = new HashMap<>();

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }

  /** The hook through which the host hands in the JavaScript side of a module interface. */
  public <T> void setJSModule(Class<T> type, T module) {
    jsModules.put(type, module);
  }

  public <T> T getJSModule(Class<T> type) {
    return type.cast(jsModules.get(type));
  }
}
